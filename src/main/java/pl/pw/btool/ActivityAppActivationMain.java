/*
 * Shows the licence activation screen as swipeable tabs. It fills the tab adapter from ActivityCar
 * with the code activation page, and with the subscription page only for products that offer one.
 * It then binds a TabLayout to the pager, so the tab labels come from the adapter's titles.
 */
package pl.pw.btool;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.subscription.CodeActivationTab;
import pl.pw.btool.subscription.GpSubscriptionTab;
import pl.pw.btool.ui.ThemeSwitch;

/**
 * Licence activation: the licence code tab, plus the Google Play subscription tab for products
 * that sell one (ProductFeatures.hasGpSub). Each tab closes this activity itself.
 */
public class ActivityAppActivationMain extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes the layout and the getString calls below resolve in the
        // language stored by LocaleHelper instead of the system one.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the inflated tabs use the selected theme's attributes.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_app_activation_main);

        // Pages appear in the order of the addFragment calls, so the code activation tab is always
        // first.
        ActivityCar.ViewPagerAdapter adapter = new ActivityCar.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new CodeActivationTab(), getString(R.string.tab_code_activation));
        if (Customizations.getFeatures().hasGpSub()) {
            adapter.addFragment(new GpSubscriptionTab(), getString(R.string.tab_gp_subscription));
        }

        ViewPager viewPager = findViewById(R.id.app_activation_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.app_activation_tabs);
        // Creates one tab per adapter page; with no subscription page there is a single tab.
        tabLayout.setupWithViewPager(viewPager);
    }
}
