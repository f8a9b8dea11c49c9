/**
 * Declares method parameters throughout this package non-null by default.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.gears.net;

import com.e1c.annotations.ParametersAreNonnullByDefault;
