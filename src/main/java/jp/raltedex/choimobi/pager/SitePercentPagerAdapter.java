/*
 * Supplies one SitePercentPageF per Site_percent_info to a pager, building all fragments up front
 * in the constructor and returning those same instances from getItem. The page count follows the
 * results list. Each tab title is the day's MM/dd followed by a today marker or the weekday.
 */
package jp.raltedex.choimobi.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.raltedex.choimobi.bean.Site_percent_info;

public class SitePercentPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Built once, in the same order as results, so index i is the page for results.get(i).
	 */
	private List<SitePercentPageF> fragments;
	private List<Site_percent_info> results;
	
	public SitePercentPagerAdapter(FragmentManager fm, List<Site_percent_info> _results){
		super(fm);
		results = _results;
		if(null != results && results.size() > 0){
			fragments = new ArrayList<SitePercentPageF>();
			for(Site_percent_info _info : results){
				fragments.add(new SitePercentPageF(_info));
			}
		}
	}

	@Override
	public Fragment getItem(int index){
		//指定ページのフラグメントを返す
		return fragments.get(index);
	}
	@Override
	public int getCount(){
		//ここでタブの数を返すようにする
		return null == results ? 0 : results.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		Calendar cal = Calendar.getInstance();
		cal.setTime(results.get(position).getDate());
		String mmdd = DateFormat.format("MM/dd", cal.getTime()).toString();
		// Today is matched by comparing yyyyMMdd strings, so the time of day in either date is
		// ignored.
		if(DateFormat.format("yyyyMMdd", (new Date())).toString().equals(DateFormat.format("yyyyMMdd", cal.getTime()).toString())){
			mmdd = mmdd + "（今日）";
		} else {
			// Calendar numbers the days from Sunday as 1 to Saturday as 7; each maps to its
			// one-character weekday in full-width brackets.
			switch(cal.get(Calendar.DAY_OF_WEEK))
			{
			case 1:
				mmdd = mmdd + "（日）";
				break;
			case 2:
				mmdd = mmdd + "（月）";
				break;
			case 3:
				mmdd = mmdd + "（火）";
				break;
			case 4:
				mmdd = mmdd + "（水）";
				break;
			case 5:
				mmdd = mmdd + "（木）";
				break;
			case 6:
				mmdd = mmdd + "（金）";
				break;
			case 7:
				mmdd = mmdd + "（土）";
				break;
			default:
				break;
			}
		}
		return mmdd;
	}
}
