/*
 * Lets the simple xml Persister read numbers as booleans and booleans as ints by returning its own
 * Transform for those two types. For every other type match returns null, so the Persister
 * converts it as usual. Writing uses the plain toString form.
 */
package com.zenratra.keosklib.util;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Matcher for the simple xml Persister which accepts boolean values written as numbers
 * ("1"/"0") and int values written as booleans ("true"/"false")
 */
public class CustomBooleanMatcher implements Matcher {

    @SuppressWarnings("rawtypes")
    @Override
    public Transform<?> match(Class type) throws Exception {
        if (type == boolean.class || type == Boolean.class) {
            return new BooleanTransform();
        } else if (type == int.class || type == Integer.class) {
            return new IntegerTransform();
        }
        return null;
    }

    private static class BooleanTransform implements Transform<Boolean> {
        @Override
        public Boolean read(String value) throws Exception {
            String trimmed = value.trim();
            if ("1".equals(trimmed)) {
                return Boolean.TRUE;
            } else if ("0".equals(trimmed)) {
                return Boolean.FALSE;
            }
            // Other text goes to Boolean.valueOf: "TRUE" in any case gives true, and anything
            // else, e.g. "yes" or "2", gives false.
            return Boolean.valueOf(trimmed);
        }

        @Override
        public String write(Boolean value) throws Exception {
            // Writes "true" or "false", which read accepts again.
            return value.toString();
        }
    }

    private static class IntegerTransform implements Transform<Integer> {
        @Override
        public Integer read(String value) throws Exception {
            String trimmed = value.trim();
            // Case is ignored, so "TRUE" gives 1 and "False" gives 0.
            if ("true".equalsIgnoreCase(trimmed)) {
                return 1;
            } else if ("false".equalsIgnoreCase(trimmed)) {
                return 0;
            }
            // Any other text that is not an integer, e.g. "1.5", throws NumberFormatException out
            // of read and fails the parse.
            return Integer.valueOf(trimmed);
        }

        @Override
        public String write(Integer value) throws Exception {
            return value.toString();
        }
    }
}
