/*
 * Checks the beans BeanFactory builds over a class or over an existing object. It covers which
 * properties a bean lists and how reads and writes reach the target. It also covers the errors and
 * messages for type mismatches, read-only and write-only properties and throwing getters, and that
 * the variants taking an AccessControlContext behave the same.
 */
package com.e1c.chassis.gears.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AccessController;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BeanFactoryTest {

    /**
     * Gives one case of each property kind: x has a getter and a setter, label only a getter, note
     * only a setter, and broken a getter that throws.
     */
    public static class Point {
        private int x;
        private String label = "origin";

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Writes the label field, so a write through the note property shows up when label is
         * read.
         */
        public void setNote(String note) {
            this.label = note;
        }

        public String getBroken() {
            throw new IllegalStateException("broken getter");
        }
    }

    /**
     * Has only a constructor that takes an argument, so newBean(Class) can't create an instance of
     * it.
     */
    public static class NoDefaultConstructor {
        public NoDefaultConstructor(int value) {
        }
    }

    private final BeanFactory factory = new BeanFactory();

    @Test
    void valueOfTheWrongTypeIsRejected() {
        IProperty x = factory.newBean(Point.class).getProperty("x");

        x.setValue(5);
        assertEquals(5, x.getValue());
        InvalidPropertyValueException e =
                assertThrows(InvalidPropertyValueException.class, () -> x.setValue("five"));
        // The message quotes both the rejected value and the property name.
        assertEquals("Value \"five\" is invalid for property \"x\".", e.getMessage());
    }

    @Test
    void classWithoutPublicNoArgumentConstructorIsRejected() {
        assertThrows(InvalidTargetClassException.class, () -> factory.newBean(NoDefaultConstructor.class));
    }

    @SuppressWarnings("removal")
    @Test
    void beanOverAnObjectReadsAndWritesIt() {
        Point point = new Point();
        // The same checks run for a bean made with and without an AccessControlContext, both over
        // one Point.
        for (IBean<Point> bean : new IBean[] {factory.newBean(point), factory.newBean(point,
                AccessController.getContext())}) {
            Set<String> names = bean.getProperties().stream().map(IProperty::getName).collect(Collectors.toSet());
            // class is listed too; it comes from the getClass getter that every object has.
            assertEquals(Set.of("class", "x", "label", "note", "broken"), names);
            assertSame(point, bean.getTarget());

            bean.getProperty("note").setValue("moved");
            assertEquals("moved", bean.getProperty("label").getValue());
            assertEquals(int.class, bean.getProperty("x").getType());
            assertFalse(bean.getProperty("label").isWritable());
            assertFalse(bean.getProperty("note").isReadable());
            assertTrue(bean.getProperty("x").isReadable() && bean.getProperty("x").isWritable());

            assertEquals("Property \"label\" is not writable.", assertThrows(BeanException.class,
                    () -> bean.getProperty("label").setValue("x")).getMessage());
            assertEquals("Property \"note\" is not readable.", assertThrows(BeanException.class,
                    () -> bean.getProperty("note").getValue()).getMessage());
            // A throwing getter surfaces as a BeanException whose cause is the getter's own
            // exception.
            BeanException broken = assertThrows(BeanException.class, () -> bean.getProperty("broken").getValue());
            assertEquals("broken getter", broken.getCause().getMessage());
        }
    }

    @SuppressWarnings("removal")
    @Test
    void beanOverANewInstanceWorksUnderAContext() {
        // The factory creates the Point here, and getTarget hands back that instance, so the write
        // can be read straight from it.
        IBean<Point> bean = factory.newBean(Point.class, AccessController.getContext());
        bean.getProperty("x").setValue(7);
        assertEquals(7, bean.getTarget().getX());
        assertThrows(InvalidPropertyValueException.class, () -> bean.getProperty("x").setValue("seven"));
    }
}
