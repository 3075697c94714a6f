/*
 * Turns an ad-server response into an Ad: top-level code and msg, an ad block with landing page,
 * deep link, tracking lists, html and type, an optional video block, and an optional adext block
 * with app package, name and download, install and activation tracking lists. Each list is filled
 * only when its key is present, and entries are appended in array order. Any failure is caught and
 * the partly filled Ad is still returned, so callers get an object rather than an exception.
 */
package com.tormevex.video;

import com.tormevex.video.utils.SDKLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParser extends JsonParser<Ad> {
	/**
	 * obj must be non-null because its toString is logged before the try block; parsing uses
	 * String.valueOf, so any object whose string form is the JSON text works.
	 */
	@Override
	public Object parseInBackgroud(Object obj) {
		SDKLog.e("AdParser", obj.toString());
		Ad ad = new Ad();
		try {
			JSONObject json = new JSONObject(String.valueOf(obj));
			ad.code = getIntegerValue(json, ParserTags.code);
			ad.msg = getStringValue(json, ParserTags.msg);
			// If the ad block is missing, this throws and control jumps to the catch, leaving
			// every later field unset, though code and msg are already stored.
			JSONObject adJSON = json.getJSONObject(ParserTags.ad);
			// An ad without an app to download carries no adext block.
			JSONObject adextJSON = json.has(ParserTags.adext) ? json.getJSONObject(ParserTags.adext) : new JSONObject();
			ad.lpg = getStringValue(adJSON, ParserTags.lpg);
			ad.deep_link = getStringValue(adJSON, ParserTags.deep_link);

			if (adJSON.has(ParserTags.imp)) {
				JSONArray imp = adJSON.getJSONArray(ParserTags.imp);
				for (int i = 0; i < imp.length(); i++) {
					String value = imp.getString(i);
					ad.imp.add(value);
				}
			}

			if (adJSON.has(ParserTags.click)) {
				JSONArray click = adJSON.getJSONArray(ParserTags.click);
				for (int i = 0; i < click.length(); i++) {
					String value = click.getString(i);
					ad.click.add(value);
				}
			}
			// html and adtype are read only when present, so the Ad's own defaults stand
			// otherwise.
			if (adJSON.has(ParserTags.html)){
				ad.html = getStringValue(adJSON, ParserTags.html);
			}
			if(adJSON.has(ParserTags.adtype)){
				ad.adtype = getIntegerValue(adJSON, ParserTags.adtype);
			}
			// The video block is optional; without it every video field keeps its default.
			if (json.has(ParserTags.video)) {
				JSONObject videoJSON = json.getJSONObject(ParserTags.video);
				ad.video_url = getStringValue(videoJSON, ParserTags.video_url);
				ad.duration = getIntegerValue(videoJSON, ParserTags.duration);
				ad.video_html = getStringValue(videoJSON, ParserTags.html);
				ad.video_hurl = getStringValue(videoJSON, ParserTags.video_hurl);
				if (videoJSON.has(ParserTags.video_start)) {
					JSONArray video_start = videoJSON
							.getJSONArray(ParserTags.video_start);
					for (int i = 0; i < video_start.length(); i++) {
						String value = video_start.getString(i);
						ad.video_start.add(value);
					}
				}
				if (videoJSON.has(ParserTags.video_imp)) {
					JSONArray video_imp = videoJSON
							.getJSONArray(ParserTags.video_imp);
					for (int i = 0; i < video_imp.length(); i++) {
						String value = video_imp.getString(i);
						ad.video_imp.add(value);
					}
				}
				if (videoJSON.has(ParserTags.video_click)) {
					JSONArray video_click = videoJSON
							.getJSONArray(ParserTags.video_click);
					for (int i = 0; i < video_click.length(); i++) {
						String value = video_click.getString(i);
						ad.video_click.add(value);
					}
				}
				ad.hide_logo = getIntegerValue(videoJSON, ParserTags.hide_logo);
				ad.is_touch = getIntegerValue(videoJSON, ParserTags.is_touch);
				ad.notify = getIntegerValue(videoJSON, ParserTags.notify);
			}
			// When adext was absent, adextJSON is an empty object, so these reads see no keys and
			// every has() check below is skipped.
			ad.pkg = getStringValue(adextJSON, ParserTags.pkg);
			ad.app_name = getStringValue(adextJSON, ParserTags.app_name);
			if (adextJSON.has(ParserTags.down_succ)) {
				JSONArray down_succ = adextJSON
						.getJSONArray(ParserTags.down_succ);
				for (int i = 0; i < down_succ.length(); i++) {
					String value = down_succ.getString(i);
					ad.down_succ.add(value);
				}
			}

			if (adextJSON.has(ParserTags.down_start)) {
				JSONArray down_start = adextJSON
						.getJSONArray(ParserTags.down_start);
				for (int i = 0; i < down_start.length(); i++) {
					String value = down_start.getString(i);
					ad.down_start.add(value);
				}
			}

			if (adextJSON.has(ParserTags.install_start)) {
				JSONArray install_start = adextJSON
						.getJSONArray(ParserTags.install_start);
				for (int i = 0; i < install_start.length(); i++) {
					String value = install_start.getString(i);
					ad.install_start.add(value);
				}
			}
			if (adextJSON.has(ParserTags.install_succ)) {
				JSONArray install_succ = adextJSON
						.getJSONArray(ParserTags.install_succ);
				for (int i = 0; i < install_succ.length(); i++) {
					String value = install_succ.getString(i);
					ad.install_succ.add(value);
				}
			}
			if (adextJSON.has(ParserTags.active)) {
				JSONArray active = adextJSON.getJSONArray(ParserTags.active);
				for (int i = 0; i < active.length(); i++) {
					String value = active.getString(i);
					ad.active.add(value);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		SDKLog.e("AdParser", " ad " + ad.toString());
		return ad;
	}
}
