/*
 * Hosts six embedded Mode_Activity instances in a ViewPager. Each one is started through a
 * LocalActivityManager and shown as a page through its window's decor view. onCreate builds six
 * intents that carry a mode name and an id offset by 8, starts each under an "activity"+i key, and
 * hands the resulting views to the adapter. Six dot images jump to a page when tapped. Selecting a
 * page looks up the activity by the same key, refreshes its title and highlights the matching dot.
 * The resume, pause and destroy calls are forwarded to the manager so the embedded activities
 * follow this host.
 */
package org.telsalio.modeconfig;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.telsalio.debug.FameDebug;
import org.telsalio.weilan.R;

/**
 * 此activity作为6个情景模式的容器
 *
 */
public class Mode_Config extends Activity
{

	/**
	 * Holds the six decor views in page order; index i here matches activity_flag[i],
	 * activity_intent[i], imv[i] and mode_name[i].
	 */
	private List<View> listViews; // Tab页面列表
	/**
	 * Set to the selected page index in onPageSelected.
	 */
	private int currIndex = 0; // 当前页卡编号
	Context context = null;
	/**
	 * Must receive dispatchCreate, dispatchResume, dispatchPause and removeAllActivities so the
	 * embedded activities track this activity's lifecycle.
	 */
	LocalActivityManager manager = null;
	private ImageView imv[];
	private ViewPager viewpager;// 页卡内容
		
	/**
	 * onPageSelected rebuilds the same "activity"+position string to look an activity up, so both
	 * formats must stay identical.
	 */
	private String[] activity_flag;
	private Intent[] activity_intent;
	private String[] mode_name;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mode_config);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context = this;
		// The true argument puts the manager in single mode, which keeps at most one embedded
		// activity resumed at a time.
		manager = new LocalActivityManager(this, true);
		// Must run before getView starts any embedded activity.
		manager.dispatchCreate(savedInstanceState);
		
		activity_flag = new String[6];
		activity_intent = new Intent[6];
		mode_name = new String[6];
		/*
		 * 根据不同的模式加载不同activity
		 */
		mode_name[0] = this.getResources().getString(R.string.main_profile_button1_text);
		mode_name[1] = this.getResources().getString(R.string.main_profile_button2_text);
		mode_name[2] = this.getResources().getString(R.string.main_profile_button3_text);
		mode_name[3] = this.getResources().getString(R.string.main_profile_button4_text);
		mode_name[4] = this.getResources().getString(R.string.main_profile_button5_text);
		mode_name[5] = this.getResources().getString(R.string.main_profile_button6_text);
		for (int i = 0; i < activity_flag.length; i++) 
		{
			activity_flag[i] = "activity" + i;
			activity_intent[i] = new Intent(context, Mode_Activity.class);
			// The id is the page index plus 8, so page 0 sends 8 and page 5 sends 13;
			// onPageSelected passes the same position + 8 to SetTiltle.
			activity_intent[i].putExtra("mode_action_id", i+8);
			activity_intent[i].putExtra("mode_name", mode_name[i]);
		}
		/**
		 * 加载6个情景图标
		 */
		imv = new ImageView[6];
		imv[0] = (ImageView)findViewById(R.id.iview1);
		imv[1] = (ImageView)findViewById(R.id.iview2);
		imv[2] = (ImageView)findViewById(R.id.iview3);
		imv[3] = (ImageView)findViewById(R.id.iview4);
		imv[4] = (ImageView)findViewById(R.id.iview5);
		imv[5] = (ImageView)findViewById(R.id.iview6);
		// Each listener captures its own index, so tapping dot i moves the pager to page i.
		for (int i = 0; i < imv.length; i++)
			imv[i].setOnClickListener(new MyOnClickListener(i));
		
		viewpager = (ViewPager) findViewById(R.id.viewpager);

		listViews = new ArrayList<View>();
		
		
		// All six activities start here, so each exists before onPageSelected looks it up.
		for (int i = 0; i < activity_intent.length; i++) {
			listViews.add(getView(activity_flag[i], activity_intent[i]));
		}
		

		viewpager.setAdapter(new MyPageAdapter(listViews));
		// The page listener is attached after this call, so this first selection does not run
		// onPageSelected and the dots keep their layout images until the page first changes.
		viewpager.setCurrentItem(0);
		viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Starts the activity registered under id and returns its window's decor view for use as a
	 * page.
	 */
	private View getView(String id, Intent intent)
	{
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * ViewPager适配器
	 */
	private class MyPageAdapter extends PagerAdapter
	{
		/**
		 * The constructor replaces this empty list with the caller's list, so the adapter shares
		 * listViews rather than copying it.
		 */
		List<View> list = new ArrayList<View>();
		private MyPageAdapter(List<View> list)
		{
			this.list = list;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object)
		{
			ViewPager pViewPager = ((ViewPager) view);
			// Only detaches the view from the pager; it stays in the list so instantiateItem can
			// add it back later.
			pViewPager.removeView(list.get(position));
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager treat every item as gone and rebuild it on each
			// notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position)
		{
			ViewPager pViewPager = ((ViewPager) view);
			// Adds the existing view and returns that same view as the page key, which
			// isViewFromObject matches by identity.
			pViewPager.addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}
		
		
	}

	/**
	 * 6个情景的点击事件
	 * 
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;
		public MyOnClickListener(int i)
		{
			index = i;
		}
		@Override
		public void onClick(View v)
		{
			viewpager.setCurrentItem(index);
		}
	};

	/**
	 * 页卡翻页事件
	 * 
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener
	{

		@Override
		public void onPageSelected(int position)
		{
			//刷新当前activity的title
			((Mode_Activity) manager.getActivity("activity" + position)).SetTiltle(mode_name[position], position + 8);
			
			// Resets every dot before marking only the selected one as pressed.
			for (int i = 0; i < imv.length; i++) 
			{
				imv[i].setImageResource(R.drawable.dot_normal_bg);		
			}
			imv[position].setImageResource(R.drawable.dot_press_bg);		
			currIndex = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}
	}

	@Override
	protected void onDestroy()
	{
		FameDebug.ptlog("Mode_Config is destroying >>>");
		// Destroys every embedded activity before this host's own teardown.
		manager.removeAllActivities();
		super.onDestroy();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		manager.dispatchResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// isFinishing tells the manager whether the embedded activities are finishing too.
		manager.dispatchPause(isFinishing());
	}
	//toast显示
	public void Display_toast(String des)
	{		
		Toast.makeText(this, des, Toast.LENGTH_LONG).show();	
	}
	
}
