/*
 * An analog value spec whose text comes from a ChoiceDataFormatter and which also lists that
 * formatter's entries as Choice objects, in the map's iteration order. Scaling and parsing are
 * inherited unchanged.
 */
package pl.pw.edek.interf.livedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChoiceValueSpec extends AnalogValueSpec {

    public static class Choice {
        private int val;
        private String name;

        public Choice(int val, String name) {
            this.val = val;
            this.name = name;
        }

        public int getVal() {
            return val;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return String.format("[%d] %s", val, name);
        }
    }

    private List<Choice> choices;

    public ChoiceValueSpec(NumberType type, int dataOffset, double multiplier, double offset, ChoiceDataFormatter formatter) {
        super(0, type, dataOffset, multiplier, offset, formatter);
        choices = new ArrayList<>();
        // getMap returns a copy, so this list is a snapshot taken here; later changes to the
        // formatter's map do not show in it.
        for (Map.Entry<Integer, String> entry : formatter.getMap().entrySet()) {
            choices.add(new ChoiceValueSpec.Choice(entry.getKey(), entry.getValue()));
        }
    }

    public ChoiceValueSpec(int address, NumberType type, int dataOffset, double multiplier, double offset, ChoiceDataFormatter formatter) {
        // The five-argument super installs the default formatter, which is replaced on the next
        // line.
        super(address, type, dataOffset, multiplier, offset);
        this.formatter = formatter;
        choices = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : formatter.getMap().entrySet()) {
            choices.add(new ChoiceValueSpec.Choice(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Returns the internal list itself, so callers can change it.
     */
    public List<Choice> getChoices() {
        return choices;
    }
}
