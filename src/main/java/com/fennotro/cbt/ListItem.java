package com.fennotro.cbt;

import com.leocardz.aelv.library.AelvListItem;

/**
 * Data for one expandable list item.
 */
public class ListItem extends AelvListItem {

	private String text;
	private String textBPM;
	private int drawable;
       
	// Constructor
	public ListItem(String text, String textBPM) {
		// Only text and BPM are set here; the drawable and initial height stay 0 until their
		// setters are called.
		this.text = text;
		this.textBPM = textBPM;
	}
	// Get list item text
	public String getText() {
		return text;
	}
	
	// Set list item text
	public void setText(String text){
		this.text = text;
	}
	
	private int initialHeight;
	
	// Get initial height
	public int getintialeHeight(){
		// Returns 0 if setinitialHeight was never called.
		return initialHeight;
	}
	// set intial height
	public void setinitialHeight(int initialHeight){
		this.initialHeight = initialHeight;
	}
	// Get bpm (beats per minute)
	public String getTextBPM(){
		return textBPM;
	}
	
	// Set bpm
	public void setTextBPM(String textBPM){
		this.textBPM = textBPM;
	}
	
	// get item drawable
	public int getDrawable() {
		return drawable;
	}
	
	// Set Drawable on list item
	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}
	
}
