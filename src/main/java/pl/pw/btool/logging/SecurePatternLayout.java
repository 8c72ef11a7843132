/*
 * A log4j layout that formats an event with the normal pattern, then encrypts the whole formatted
 * text with the given scrambler and ends it with a newline.
 */
package pl.pw.btool.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import pl.pw.edek.security.DataScrumbler;

public class SecurePatternLayout extends PatternLayout {
    private DataScrumbler scrumbler;

    public SecurePatternLayout() {
        super();
    }

    public SecurePatternLayout(String pattern, DataScrumbler scrumbler) {
        super(pattern);
        this.scrumbler = scrumbler;
    }

    @Override
    public String format(LoggingEvent event) {
        String unscrumbled = super.format(event);
        // The pattern's trailing %n is inside the encrypted text, so a newline is added outside to
        // keep one encrypted record per line.
        return String.format("%s\n", scrumbler.encrypt(unscrumbled));
    }
}
