package pl.pw.btool;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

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
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_app_activation_main);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new CodeActivationTab(), getString(R.string.tab_code_activation));
        if (Customizations.getFeatures().hasGpSub()) {
            adapter.addFragment(new GpSubscriptionTab(), getString(R.string.tab_gp_subscription));
        }

        ViewPager viewPager = findViewById(R.id.app_activation_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.app_activation_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
