/*
 * Main screen built around a navigation drawer whose list positions 0 to 5 map to root fragments
 * in selectItem. Detail screens are pushed on the back stack by showFragment and
 * showCallLogFragment. Every root change goes through selectItem, which empties the back stack,
 * swaps the fragment in frameContainer without recording it, closes the drawer and, for non-pro
 * users, counts navigations to pace interstitial ads. Back with an empty stack returns to position
 * 0 before it leaves the activity. onCreate also sets up the toolbar toggle, the footer entries,
 * ads from the result_gdpr extra and the rate-app prompt.
 */
package com.pa.calllog.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pa.calllog.tracker.popup.NavDrawerAdapter;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.billing.BillingContracts.Billable;
import com.pa.calllog.tracker.billing.BillingContracts.PurchaseListener;
import com.pa.calllog.tracker.billing.InAppBilling;
import com.pa.calllog.tracker.fragment.AdvancedSearchFragment;
import com.pa.calllog.tracker.fragment.AutoDeleteFragment;
import com.pa.calllog.tracker.fragment.BackupRestoreFragment;
import com.pa.calllog.tracker.fragment.CallerProfileFragment;
import com.pa.calllog.tracker.fragment.FakeCallFragment;
import com.pa.calllog.tracker.fragment.LogsPagerFragment;
import com.pa.calllog.tracker.fragment.StatisticsFragment;
import com.pa.calllog.tracker.model.NavItem;
import com.pa.calllog.tracker.navigation.Navigator;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class MainLogActivity extends AppCompatActivity implements Billable, Navigator {
	
	CHMApp app;
	
	protected CharSequence title;
	
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private LinearLayout drawerContent;
	
	/**
	 * Incremented by every selectItem call for non-pro users, including the one from onCreate;
	 * only its value modulo 5 is used.
	 */
	private int navigationCount = 0;
	
	private List<NavItem> navItems;
	/**
	 * Indexed in step with the navigation_items string array and the selectItem switch, so it
	 * needs at least as many entries as that array.
	 */
	private static final int[] navIcons = {R.drawable.ic_history_black_24px, R.drawable.ic_search_black_24px, R.drawable.ic_chart_black_24px,
											R.drawable.ic_fake_call_black_24px, R.drawable.ic_backup_black_24px, R.drawable.ic_hide_call_black_24px};
    private NavDrawerAdapter navAdapter;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private AdView adView;
    private PurchaseListener purchaseManager;
	private boolean adsLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_log);
		app = CHMApp.getInstance();

        // Kept for the remove-ads purchase and disposed in onDestroy.
        purchaseManager = new InAppBilling(this);
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
			}
		});
		
		Toolbar toolbar = findViewById(R.id.toolbarMain);
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerContent = findViewById(R.id.linearDrawer);
		
		title = getTitle();
		
		// Has to run before the adapter below is built from navItems.
		loadNavItems();
		
		ListView navList = findViewById(R.id.listNavDrawer);
		
		navAdapter = new NavDrawerAdapter(navItems, LayoutInflater.from(getApplicationContext()));
		navList.setAdapter(navAdapter);
		
		navList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				selectItem(i);
			}
		});
		
		drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
		// The toggle listens to the drawer, so the toolbar indicator follows the drawer's open and
		// closed state.
		drawerLayout.setDrawerListener(drawerToggle);
		// The toolbar has no icon of its own for the toggle to fall back on: the up arrow is set here.
		drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
		// Clicks on the toolbar navigation icon reach this listener only while the drawer
		// indicator is disabled, which setDrawerEnabled(false) does.
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty back stack this click does nothing.
				if (!isAtRootFragment()) {
					onBackPressed();
				}
			}
		});
		
		setSupportActionBar(toolbar);
		// Shows the first root screen through the same path as a drawer tap, so it also counts as
		// navigation number 1.
		selectItem(0);
		
		View settings = findViewById(R.id.txtNavItemSettings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(drawerContent);
				startActivity(new Intent(MainLogActivity.this, SettingsActivity.class));
			}
		});
		
		View rateApp = findViewById(R.id.txtNavItemRateApp);
		rateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.closeDrawer(drawerContent);
				CallLogUtils.openPlayStore(MainLogActivity.this);
			}
		});
		
		// Long-pressing this drawer image opens position 5 directly.
		findViewById(R.id.imgNavDrawerPhone).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				selectItem(5);
				return true;
			}
		});

		if ("external".equalsIgnoreCase("external")) {
            // The splash screen passes the consent result as result_gdpr; a launch without the
            // extra treats it as false.
            boolean resultGdpr = getIntent().getBooleanExtra("result_gdpr", false);
			initAppodeal(resultGdpr);
		} else {
			adView = findViewById(R.id.adView);
			if (!PreferencesUtils.isProCustomer()) {
				AdRequest.Builder builder = new AdRequest.Builder();
				builder.addTestDevice("YOUR_TEST_DEVICE_ID");
				AdRequest adRequest = builder.build();
				adView.loadAd(adRequest);
				purchaseManager.checkPurchaseStatus(this);
				showInterstitial(false);
			} else {
				adView.setVisibility(View.GONE);
			}
		}

		// The rate prompt becomes eligible 2 days after install and after 10 launches, with a
		// 2-day reminder interval; monitor() records this launch and must come before the
		// condition check.
		hotchemi.android.rate.AppRate.with(this)
				.setInstallDays(2)
				.setLaunchTimes(10)
				.setRemindInterval(2)
				.setShowLaterButton(true)
				.setDebug(false)
				.setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
					@Override
					public void onClickButton(int i) {}
				})
				.monitor();
		hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);

		
	}

	private void initAppodeal(boolean resultGdpr) {
		// The banner view id is set before initialize, which asks for both interstitial and banner
		// ads and receives the consent flag.
		Appodeal.setBannerViewId(R.id.appodealBannerView);
		Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.INTERSTITIAL | Appodeal.BANNER, resultGdpr);
		Appodeal.show(this, Appodeal.BANNER_VIEW);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after the restore step lines the indicator up with the drawer's open state.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (!PreferencesUtils.isProCustomer() && !"external".equalsIgnoreCase("external")) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_history, menu);
		}
		
		
		return super.onCreateOptionsMenu(menu);
		
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The remove-ads item is checked before the toggle gets the event.
		if (item.getItemId() == R.id.action_remove_ads) {
			startRemoveAds();
			return true;
		} 
		
		// The toggle consumes the home button tap to open or close the drawer.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (!"release".equalsIgnoreCase("debug")) {
            purchaseManager.dispose(this);
        }
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {

		// Example: on Statistics (position 2) with nothing stacked, back opens the logs at
		// position 0; on position 0 with an empty stack it falls through to the default, which
		// finishes the activity.
		if (fragmentManager.getBackStackEntryCount() == 0 && navAdapter.getSelectedPosition() != 0) {
			selectItem(0);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds one NavItem per string in navigation_items and pairs each title with the icon at the
	 * same index.
	 */
	private void loadNavItems() {
		navItems = new ArrayList<>();
		
		String[] navMenuTitles = getResources().getStringArray(R.array.navigation_items);
		
		for (int i = 0; i < navMenuTitles.length; i++) {
			NavItem item = new NavItem();
			item.title = navMenuTitles[i];

			item.icon = VectorDrawableCompat.create(getResources(), navIcons[i], null);
			
			navItems.add(item);
		}
		
		// Marks position 0 as selected; an empty title array makes this get(0) throw.
		navItems.get(0).selected = true;
	}
	
	/**
	 * Selecting the current position skips the fragment swap but still closes the drawer and
	 * counts a navigation.
	 */
	private void selectItem(int position) {
		if (position != navAdapter.getSelectedPosition()) {
			// Clears pushed detail screens so they do not stay above the new root.
			popToRoot();
			
			navAdapter.setSelectedPosition(position);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			
			// Position 0, and any position without its own case, shows the logs pager.
			switch (position) {
			case 1:
				fragmentTransaction.replace(R.id.frameContainer, AdvancedSearchFragment.newInstance("", ""));
				break;
				
			case 2:
				fragmentTransaction.replace(R.id.frameContainer, StatisticsFragment.newInstance(null));
				break;

			case 3:
				// FakeCallFragment with an empty number, edit mode off and log id -1.
				fragmentTransaction.replace(R.id.frameContainer, FakeCallFragment.newInstance("", false, -1L));
				break;
				
			case 4:
				fragmentTransaction.replace(R.id.frameContainer, BackupRestoreFragment.newInstance());
				break;
				
			case 5:
				fragmentTransaction.replace(R.id.frameContainer, new AutoDeleteFragment());
				break;

			default:
				fragmentTransaction.replace(R.id.frameContainer, new LogsPagerFragment());
				break;
			}
			
			// Not added to the back stack, so back never undoes a root change; onBackPressed
			// handles the return to position 0.
			fragmentTransaction.commit();
			
		}

		drawerLayout.closeDrawer(drawerContent);
		
		if (!PreferencesUtils.isProCustomer()) {
			navigationCount++;
			// Interstitial on every fifth navigation, starting with the second
			if (navigationCount % 5 == 2) {
				// With the call from onCreate as count 1, the first drawer tap makes the count 2
				// and shows an ad, and later ads follow at 7, 12 and so on.
				showInterstitial(true);
			}
		}
		
	}

	/**
	 * Enabled means the drawer is unlocked and the hamburger indicator shows. Disabled means the
	 * drawer is locked closed and the toggle shows the up arrow set in onCreate, whose clicks run
	 * onBackPressed.
	 */
	public void setDrawerEnabled(boolean enabled) {
		if (enabled) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerToggle.syncState();
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.setDrawerIndicatorEnabled(false);
			// Home as up is turned on so the toolbar keeps a navigation button once the drawer
			// indicator is off.
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			drawerToggle.syncState();
		}
	}

	/**
	 * Locks the drawer while any detail screen is stacked and unlocks it at the root.
	 */
	public void updateDrawerState() {
		if (fragmentManager.getBackStackEntryCount() > 0) {
			setDrawerEnabled(false);
		} else {
			setDrawerEnabled(true);
		}
	}


	private void popToRoot() {
		if (fragmentManager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
			// The first entry is popped too, so the stack ends up empty.
			fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void showCallerProfile(String number) {
		// Pushed on the back stack, so back returns to the screen underneath.
		showFragment(CallerProfileFragment.newInstance(number), true);
	}

	@Override
	public void showCallLogFragment(String number, boolean editMode, long logId) {
		// Same fragment class as drawer position 3, but with the given arguments and recorded on
		// the back stack.
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameContainer, FakeCallFragment.newInstance(number, editMode, logId));
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * A missing fragment manager counts as root, so the toolbar click then does nothing.
	 */
	private boolean isAtRootFragment() {
		if (this.fragmentManager != null) {
			return this.fragmentManager.getBackStackEntryCount() == 0;
		}
		return true;
	}

	/**
	 * With addToBackStack false, back cannot return to the replaced screen.
	 */
	public void showFragment(TrackedFragment fragment, boolean addToBackStack) {
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frameContainer, fragment);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}


	/**
	 * Runs the purchase flow through the billing object created in onCreate; a null one makes this
	 * a no-op.
	 */
	private void startRemoveAds() {
		if (purchaseManager != null) {
            purchaseManager.initiatePurchase(this);
        }
	}

	/**
	 * Shows an interstitial only when canShow is true; selectItem passes true on counts 2, 7, 12
	 * and so on.
	 */
	private void showInterstitial(boolean canShow) {
		if (canShow) {
			Appodeal.show(this, Appodeal.INTERSTITIAL);
		}
	}

	public class DrawerToggle extends ActionBarDrawerToggle {

		public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
		}
		
		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
		}
	}
}
