/*
 * Immutable holder of the two checkbox states passed from the regeneration confirmation dialog to
 * its callbacks.
 */
package pl.pw.btool;

class FilterRegenOptions {

    private boolean clearTc;
    private boolean endRegen;

    public FilterRegenOptions(boolean clearTc, boolean endRegen) {
        this.clearTc = clearTc;
        this.endRegen = endRegen;
    }

    public boolean isClearTc() {
        return clearTc;
    }

    public boolean isEndRegen() {
        return endRegen;
    }
}
