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
import pl.pw.btool.ui.ThemeSwitch;

/**
 * Car choice: the series / model / year / engine steps in one tab and the recently used car
 * connection profiles in the other. Each tab finishes this activity when it moves on.
 */
public class ActivityCar extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the tabs read the selected theme's attributes.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_car);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ActivityCarSelection(), getString(R.string.tab_car_selection));
        adapter.addFragment(new ActivityCarProfileSelection(), getString(R.string.tab_car_profiles));

        ViewPager viewPager = findViewById(R.id.car_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.car_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Tabs of fragments with their titles; ActivityAppActivationMain uses it too.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {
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
