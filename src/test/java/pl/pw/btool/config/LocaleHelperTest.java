/*
 * Checks that a persisted language changes both the locale LocaleHelper reports and the contexts
 * it wraps, and that removing it restores the unwrapped context and the default locale. The steps
 * share the application's stored settings, so the removal at the end also leaves later tests with
 * no persisted language.
 */
package pl.pw.btool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chosenLanguageWrapsContextsUntilRemoved() {
        int version = AppConfig.getInstance(context).getVersion();

        LocaleHelper.persistLang(context, "de");
        assertEquals("de", LocaleHelper.getLocale(context).getLanguage());
        Context wrapped = LocaleHelper.onAttach(context);
        assertEquals("de", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the dashboard recreates itself when the config version changes
        assertNotEquals(version, AppConfig.getInstance(context).getVersion());

        LocaleHelper.removePersistedLang(context);
        assertNull(LocaleHelper.getPersistedLang(context, null));
        // With no language stored, onAttach returns the very same context object instead of a
        // wrapper.
        assertSame(context, LocaleHelper.onAttach(context));
        assertEquals(Locale.getDefault(), LocaleHelper.getLocale(context));
    }
}
