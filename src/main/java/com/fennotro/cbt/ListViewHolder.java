/*
 * Holds the views of one expandable list row, plus a ListAdapter.DownloadFileAsync task, so code
 * elsewhere can reach each widget through getters instead of looking it up again. The constructor
 * receives every view at once and, on API levels below 17, forces the preview and original labels
 * to black text. Each view can be read through a getter, several can be swapped through setters,
 * and the download task is attached afterwards through setDownloadClass.
 */
package com.fennotro.cbt;

import android.graphics.Color;
import android.os.Build;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leocardz.aelv.library.AelvListViewHolder;

/**
 * handle all button and elements on an item
 * listener
 */
public class ListViewHolder extends AelvListViewHolder {

	private TextView textView;
	private TextView textDownloading;
	private TextView textViewTempo;
	private TextView textViewKey;
	private TextView textViewTS;
	private TextView textViewNotes;
    private TextView textViewOriginal;
    private TextView textViewPrev;
	
	private Button btnPrev;
	private Button btnUpdate;
	private Button btnDel;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
    private ImageView img4;
    private ImageView imgBlur;
    private ImageView imgThumb;
    private ProgressBar progessBar;
    
    /**
     * Not set by the constructor, so it stays null until setDownloadClass is called; callers of
     * getDownloadClass must allow for null.
     */
    private ListAdapter.DownloadFileAsync downloader;
    
	/**
	 * Parameter order differs from field order: btnUpdate, btnDel and btnPrev come in that
	 * sequence, and txtPreview and txtOriginal come last after textDownloading. Many arguments
	 * share a type, so a swapped argument still compiles and only shows up as the wrong widget
	 * being updated.
	 */
	public ListViewHolder(TextView textView, TextView textViewTempo, TextView textViewKey, TextView textViewTS, TextView textViewNotes, Button btnUpdate, Button btnDel, Button btnPrev, ImageView img1, ImageView img2, ImageView img3, ImageView img4,ImageView imgBlur, ImageView imgThumb, ProgressBar progessBar, TextView textDownloading, TextView txtPreview, TextView txtOriginal) {
		super();
		// Below API 17 the two labels are set to black; from 17 up their color is left as the
		// layout gave it.
		if (Build.VERSION.SDK_INT < 17) {
			txtPreview.setTextColor(Color.parseColor("#000000"));
			txtOriginal.setTextColor(Color.parseColor("#000000"));
		}
		this.textViewPrev = txtPreview;
		this.textViewOriginal = txtOriginal;
		this.textView = textView;
		this.textViewTempo = textViewTempo;
		this.textViewKey = textViewKey;
		this.textViewTS = textViewTS;
		this.textViewNotes = textViewNotes;
		this.btnPrev = btnPrev;
		this.btnUpdate = btnUpdate;
		this.btnDel = btnDel;
		this.img1 = img1;
		this.img2 = img2;
		this.img3 = img3;
		this.img4 = img4;
		this.imgBlur = imgBlur;
		this.imgThumb = imgThumb;
		this.progessBar = progessBar;
		this.textDownloading = textDownloading;
	}
	
	/**
	 * Getter and setter methods.
	 */
	
	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public TextView getTextViewDownload() {
		return textDownloading;
	}

	public void setTextViewDownload(TextView textDownloading) {
		this.textDownloading = textDownloading;
	}
	
	public TextView getTextViewTempo() {
		return textViewTempo;
	}
	
	/**
	 * Returns the label passed in as txtOriginal.
	 */
	public TextView getTextViewOrigal() {
		return textViewOriginal;
	}
	
	/**
	 * Returns the label passed in as txtPreview.
	 */
	public TextView getTextViewPreview() {
		return textViewPrev;
	}
	
	public TextView getTextViewTS(){
		return textViewTS;
	}
	public TextView getTextViewNotes(){
		return textViewNotes;
	}

	public void setTextViewTempo(TextView textViewTempo) {
		this.textViewTempo = textViewTempo;
	}
	
	public TextView getTextViewKey() {
		return textViewKey;
	}

	public void setTextViewKey(TextView textViewKey) {
		this.textViewKey = textViewKey;
	}


	public void setBtnUpdate(Button btnUpdate) {
		this.btnUpdate = btnUpdate;
	}

	public Button getBtnUpdate() {
		return btnUpdate;
	}


	public Button getBtnDel() {
		return btnDel;
	}

	public void setBtnPrev(Button btnPrev) {
		this.btnPrev = btnPrev;
	}

	public Button getBtnPrev() {
		return btnPrev;
	}

	public void setImg1(ImageView img1) {
		this.img1 = img1;
	}

	public ImageView getImg1() {
		return img1;
	}

	public void setImg2(ImageView img2) {
		this.img2 = img2;
	}

	public ImageView getImg2() {
		return img2;
	}

	public void setImg3(ImageView img3) {
		this.img3 = img3;
	}

	public ImageView getImg3() {
		return img3;
	}

	public void setImg4(ImageView img4) {
		this.img4 = img4;
	}

	public ImageView getImg4() {
		return img4;
	}

	public ImageView getImgBlur() {
		return imgBlur;
	}

	public ImageView getImgThumb() {
		return imgThumb;
	}

	public ProgressBar getProgressBar() {
		return progessBar;
	}

	/**
	 * Replaces any earlier task reference; the earlier task itself is not touched here.
	 */
	public void setDownloadClass(ListAdapter.DownloadFileAsync downloader) {
		this.downloader = downloader;
	}

	public ListAdapter.DownloadFileAsync getDownloadClass() {
		return downloader;
	}
	
}
