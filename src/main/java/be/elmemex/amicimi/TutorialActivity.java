/*
 * Shows a full-screen, swipeable tutorial of five pages and marks the current page by filling one
 * of five indicator dots. It picks a normal or small-screen set of layouts from the application's
 * isSmallScreen flag. onCreate stores the application in a static field before installing the
 * pager adapter, because the adapter reads that field both for its page count and for each page it
 * builds. Paging fires onPageSelected, which redraws every dot.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

public class TutorialActivity extends Activity {

	public static Context									activityContext;
	private static AmicimiApplication						application;
	ImageView												pageOne;
	ImageView												pageTwo;
	ImageView												pageThree;
	ImageView												pageFour;
	ImageView												pageFive;

	EditText												emailField;

	public enum TutorialPage {

		/**
		 * Each constant's order matches the pager position it is built for, since instantiateItem
		 * picks a page by position from values().
		 */
		ONE(1, R.layout.view_tutorial_one), TWO(2, R.layout.view_tutorial_two), THREE(
				3, R.layout.view_tutorial_three), FOUR(4,
				R.layout.view_tutorial_four), FIVE(5,
				R.layout.view_tutorial_five);

		private int	index;
		private int	layoutId;

		TutorialPage(int index, int layoutId) {
			this.index = index;
			this.layoutId = layoutId;
		}

		public int getLayoutId() {
			return layoutId;
		}
	}

	/**
	 * Used instead of TutorialPage whenever application.isSmallScreen() is true; getCount follows
	 * whichever enum is active.
	 */
	public enum SwTutorialPage {

		ONE(1, R.layout.view_tutorial_one_sw), TWO(2,
				R.layout.view_tutorial_two_sw), THREE(3,
				R.layout.view_tutorial_three_sw), FOUR(4,
				R.layout.view_tutorial_four_sw), FIVE(5,
				R.layout.view_tutorial_five_sw);

		private int	index;
		private int	layoutId;

		SwTutorialPage(int index, int layoutId) {
			this.index = index;
			this.layoutId = layoutId;
		}

		public int getLayoutId() {
			return layoutId;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		// Both window changes come before setContentView because requesting a window feature after
		// content has been added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_tutorial);

		// Assigned before setAdapter so getCount and instantiateItem never read it before it is
		// set.
		application = (AmicimiApplication) getApplication();

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

		viewPager.setAdapter(new TutorialPagerAdapter(activityContext));

		pageOne = (ImageView) findViewById(R.id.page_one);
		pageTwo = (ImageView) findViewById(R.id.page_two);
		pageThree = (ImageView) findViewById(R.id.page_three);
		pageFour = (ImageView) findViewById(R.id.page_four);
		pageFive = (ImageView) findViewById(R.id.page_five);

		// Filled here because no page selection has happened yet when the pager first shows page
		// 0.
		pageOne.setImageResource(R.drawable.select_full);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int page, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageSelected(int page) {

				// All dots are cleared first and then one is filled, so exactly one is full after
				// each selection. The page index is zero-based, so swiping to the third page gives
				// 2 and fills pageThree.
				pageOne.setImageResource(R.drawable.select_semi);
				pageTwo.setImageResource(R.drawable.select_semi);
				pageThree.setImageResource(R.drawable.select_semi);
				pageFour.setImageResource(R.drawable.select_semi);
				pageFive.setImageResource(R.drawable.select_semi);

				switch (page) {
					case 0:
						pageOne.setImageResource(R.drawable.select_full);
						break;
					case 1:
						pageTwo.setImageResource(R.drawable.select_full);
						break;
					case 2:
						pageThree.setImageResource(R.drawable.select_full);
						break;
					case 3:
						pageFour.setImageResource(R.drawable.select_full);
						break;
					case 4:
						pageFive.setImageResource(R.drawable.select_full);
						break;
					default:
						break;
				}
			}
		});
	}

	public class TutorialPagerAdapter extends PagerAdapter {

		private Context		context;

		public TutorialPagerAdapter(Context context) {
			this.context = context;
		}

		/**
		 * The object is the inflated layout returned by instantiateItem, so removing it undoes the
		 * addView done there.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater inflater = LayoutInflater.from(context);

			ViewGroup layout = null;

			if (application.isSmallScreen()) {

				// ViewPager passes positions below getCount(), which is this enum's length of
				// five, so the index stays in range.
				SwTutorialPage page = SwTutorialPage.values()[position];
				layout = (ViewGroup) inflater.inflate(page.getLayoutId(),
						container, false);
				container.addView(layout);
				// get the email field from the fourth amicimi page
				if (page.getLayoutId() == R.layout.view_amicimi_four
						&& this != null) {
					emailField = (EditText) layout.findViewById(R.id.txtEmail);
				}
			} else {

				TutorialPage page = TutorialPage.values()[position];
				layout = (ViewGroup) inflater.inflate(page.getLayoutId(),
						container, false);

				container.addView(layout);
				// get the email field from the fourth amicimi page
				if (page.getLayoutId() == R.layout.view_amicimi_four
						&& this != null) {
					emailField = (EditText) layout.findViewById(R.id.txtEmail);
				}

			}
			return layout;
		}

		/**
		 * The page key is the view itself, so an identity comparison is enough.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public int getCount() {
			return application.isSmallScreen() ? SwTutorialPage.values().length
					: TutorialPage.values().length;
		}

	}

}
