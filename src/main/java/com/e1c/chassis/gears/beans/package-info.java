/**
 * Makes every parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.gears.beans;

import com.e1c.annotations.ParametersAreNonnullByDefault;
