/*
 * Key lookup used by Resolver, where a null result leaves the reference unresolved.
 */
package com.e1c.chassis.gears.string;

interface IMapping {

    String get(String key);
}
