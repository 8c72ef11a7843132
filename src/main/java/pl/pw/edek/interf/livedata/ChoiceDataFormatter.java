/*
 * Names raw readings from a map of number to name and ignores the scaled value; a number with no
 * entry prints as its decimal raw value, so 7 gives 7.
 */
package pl.pw.edek.interf.livedata;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChoiceDataFormatter implements LiveDataFormatter {

    public static class Builder {
        private Map<Integer, String> choice;

        public Builder() {
            this.choice = new LinkedHashMap<>();
        }

        public Builder add(int no, String name) {
            // A repeated number replaces its earlier name but keeps its first position in the
            // order.
            choice.put(no, name);
            return this;
        }

        public ChoiceDataFormatter build() {
            return new ChoiceDataFormatter(choice);
        }
    }

    private Map<Integer, String> choice = new LinkedHashMap<>();

    public ChoiceDataFormatter(Map<Integer, String> choice) {
        // The map is kept, not copied, so a Builder that adds entries after build also changes the
        // formatter it built.
        this.choice = choice;
    }

    @Override
    public String format(int rawData, double value) {
        Integer key = rawData;
        if (choice.containsKey(key)) {
            return choice.get(key);
        }
        return Integer.toString(rawData);
    }

    public LinkedHashMap<Integer, String> getMap() {
        return new LinkedHashMap<>(choice);
    }
}
