package com.e1c.chassis.gears.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BeanFactoryTest {

    public static class Point {
        private int x;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }
    }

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
        assertEquals("Value \"five\" is invalid for property \"x\".", e.getMessage());
    }

    @Test
    void classWithoutPublicNoArgumentConstructorIsRejected() {
        assertThrows(InvalidTargetClassException.class, () -> factory.newBean(NoDefaultConstructor.class));
    }
}
