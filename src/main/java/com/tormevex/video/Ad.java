/*
 * Plain data holder for one ad: scalar fields and lists of strings that are filled in elsewhere,
 * with a toString that prints them as one bracketed line for logging.
 */
package com.tormevex.video;

import java.util.ArrayList;

public class Ad {
	int code;
	String msg;
	String lpg;
	String deep_link;
	int adtype;
	/**
	 * Each list field starts as an empty ArrayList, so code that reads or appends to imp, click,
	 * the video_* lists or the download and install lists gets no null unless it reassigns the
	 * field.
	 */
	ArrayList<String> imp = new ArrayList<String>();
	ArrayList<String> click = new ArrayList<String>();
	String video_url;
	int duration;
	String html;
	String video_html;
	String video_hurl;
	ArrayList<String> video_start = new ArrayList<String>();
	ArrayList<String> video_imp = new ArrayList<String>();
	ArrayList<String> video_click= new ArrayList<String>();
	int hide_logo;
	int is_touch;
	int notify;
	String pkg;
	String app_name;
	ArrayList<String> down_start= new ArrayList<String>();
	ArrayList<String> install_start= new ArrayList<String>();
	ArrayList<String> down_succ= new ArrayList<String>();
	ArrayList<String> install_succ= new ArrayList<String>();
	ArrayList<String> active= new ArrayList<String>();

	@Override
	public String toString() {
		// Joins the field values in a fixed order. Lists print through ArrayList.toString, for
		// example "[a, b]", and unset strings print as "null".
		return "Ad [code=" + code + ", msg=" + msg + ", lpg=" + lpg
				+ ", deep_link=" + deep_link + ", adtype=" + adtype + ", imp=" + imp
				+ ", click=" + click + ", video_url=" + video_url
				+ ", video_md5=" + ", duration=" + duration
				+ ", html=" + html + ", video_html=" + video_html
				+ ", video_hurl=" + video_hurl + ", video_start=" + video_start
				+ ", video_imp=" + video_imp + ", video_click=" + video_click
				+ ", hide_logo=" + hide_logo + ", is_touch=" + is_touch
				+ ", notify=" + notify + ", pkg=" + pkg + ", app_name="
				+ app_name + ", down_succ=" + down_succ + ", install_succ="
				+ install_succ + ", active=" + active + "]";
	}
}
