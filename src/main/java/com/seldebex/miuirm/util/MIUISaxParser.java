/*
 * Builds a list of MiuiBean objects from SAX events. Each miui element opens a bean from its
 * attributes, and child elements add sizes, links, images and language packs to it. The bean is
 * appended to the list when its closing tag arrives. Text is collected in characters() and reset
 * at every start tag, so endElement() reads only the text since the most recent start tag. Read
 * getParserResult() after parsing finishes.
 */
package com.seldebex.miuirm.util;

import android.util.Log;

import com.seldebex.miuirm.Const;
import com.seldebex.miuirm.bean.MiuiBean;
import com.seldebex.miuirm.bean.MiuiLanguagePack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MIUISaxParser extends DefaultHandler {
	private static long itemIdCounter = 0;
	private final String CDATA_BEGIN = "<![CDATA[", CDATA_END = "]]>";
	private static final String MIUI_TAG = "miui", ROM_TAG = "romLink", PACK_TAG = "pack", GAPPS_TAG = "googleAppsLink";
	private static final String CHANGE_LOG_TAG = "changeLog";
	private Map<String, String> attributeMap = null;
	private String text = null;
	private MiuiBean item = null;
	private MiuiLanguagePack currentLangPack = null;
	private List<MiuiBean> itemList = new ArrayList<MiuiBean>();

	public MIUISaxParser() {
		itemIdCounter = System.currentTimeMillis();
	}

	/**
	 * Returns the list the parser fills, not a copy, so it is complete only once parsing ends.
	 */
	public List<MiuiBean> getParserResult() {
		return itemList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String tagName = localName;
		text = "";
		
		// The map stays null for tags without attributes, so lookups on it need at least one
		// attribute.
		attributeMap = null;
		if (attributes.getLength() > 0)
			attributeMap = new HashMap<String, String>();
		
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			attributeMap.put(name, value);
		}
		if (tagName.equals(MIUI_TAG)) {
			item = new MiuiBean();
			item.setSubTitle(attributeMap.get("subTitle"));
			item.setVersion(attributeMap.get("version"));
			item.setMd5(attributeMap.get("md5"));
		} else {
			if (tagName.equals(ROM_TAG)) {
				// A missing or non-numeric size attribute leaves the size at 0; for example
				// size="abc" gives 0.
				int size = 0;
				try {
					size = Integer.parseInt(attributeMap.get("size"));
				} catch (Exception e) {
				}
				item.setRomSize(size);
			}
			if (tagName.equals(GAPPS_TAG)) {
				int size = 0;
				try {
					size = Integer.parseInt(attributeMap.get("size"));
				} catch (Exception e) {
				}
				item.setGoogleAppsSize(size);
			}
			if (tagName.equals(PACK_TAG)) {
				int size = 0;
				try {
					size = Integer.parseInt(attributeMap.get("size"));
				} catch (Exception e) {
				}
				// The pack is held here until its closing tag sets the URL and attaches it to the
				// current item.
				currentLangPack = new MiuiLanguagePack();
				currentLangPack.setSize(size);
				currentLangPack.setLanguage(attributeMap.get("language"));
				currentLangPack.setMd5(attributeMap.get("md5"));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String tagName = localName;
		
		try {
			// A bean is added only if a miui start tag created one, and clearing it makes later
			// child tags outside a miui element do nothing.
			if (tagName.equals(MIUI_TAG) && item != null) {
				itemList.add(item);
				item = null;
			} else if (item != null) {
				if (tagName.equals(CHANGE_LOG_TAG)) {
					item.setChangeLogLink(text);
				} else if (tagName.equals(ROM_TAG)) {
					item.setRomLink(text);
				} else if (tagName.equals("image1Link")) {
					// All three image tags append to the same list, keeping their document order.
					item.getImageList().add(text);
				} else if (tagName.equals("image2Link")) {
					item.getImageList().add(text);
				} else if (tagName.equals("imageLink")) {
					item.getImageList().add(text);
				} else if (tagName.equals(PACK_TAG)) {
					currentLangPack.setUrl(text);
					item.getLanguagePacks().add(currentLangPack);
					currentLangPack = null;
				} else if (tagName.equals(GAPPS_TAG)) {
					item.setGoogleAppsLink(text);
				}
			}
		}
		catch(Exception e){
			// Errors are logged and parsing goes on with the next element.
			Log.w (Const.LOG_TAG, "Error in EndElement: Uri="+uri+", localName="+localName+", qName="+qName);
			Log.w (Const.LOG_TAG, e.getMessage());			
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may split one element's text into several calls, so the chunks are joined. CDATA
		// markers are removed only when the joined text both starts and ends with them; for
		// example "<![CDATA[x]]>" becomes "x".
		this.text += new String(ch, start, length);
		if (text.startsWith(CDATA_BEGIN) && text.endsWith(CDATA_END))
			text = text.substring(CDATA_BEGIN.length(), text.length()
					- CDATA_END.length());
	}

}
