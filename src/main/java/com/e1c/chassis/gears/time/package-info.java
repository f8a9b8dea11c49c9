/**
 * Applies ParametersAreNonnullByDefault to the types in the time package.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.gears.time;

import com.e1c.annotations.ParametersAreNonnullByDefault;
