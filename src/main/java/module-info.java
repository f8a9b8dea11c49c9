/**
 * Declares the module. java.desktop is required because it contains java.beans. The transitive
 * requirements let modules that read this one also read the logging and annotation APIs. Each open
 * lets the i18n module reflect into that package at run time, including reaching the
 * package-private message interfaces handed to its factory.
 */
module com.e1c.chassis.gears {
    requires java.desktop;
    requires transitive org.slf4j;
    requires transitive com.e1c.annotations;
    requires transitive jcip.annotations;
    requires         com.e1c.g5i18n;

    exports com.e1c.chassis.gears.beans;
    exports com.e1c.chassis.gears.bytesize;
    exports com.e1c.chassis.gears.classloader;
    exports com.e1c.chassis.gears.concurrent;
    exports com.e1c.chassis.gears.env;
    exports com.e1c.chassis.gears.base;
    exports com.e1c.chassis.gears.io;
    exports com.e1c.chassis.gears.net;
    exports com.e1c.chassis.gears.operation;
    exports com.e1c.chassis.gears.process;
    exports com.e1c.chassis.gears.process.executors;
    exports com.e1c.chassis.gears.process.misc;
    exports com.e1c.chassis.gears.string;
    exports com.e1c.chassis.gears.time;
    exports com.e1c.chassis.gears.value;

    opens com.e1c.chassis.gears.beans to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.concurrent to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.digest to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.env to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.io to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.operation to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.process.executors to com.e1c.g5i18n;
    opens com.e1c.chassis.gears.time to com.e1c.g5i18n;
}
