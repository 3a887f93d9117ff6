/*
 * Compound search field that swaps a trailing icon between a launcher and a clear button depending
 * on whether the typed text holds any non-whitespace character. The two-argument constructor
 * inflates the layout, sets the field up as a single-line search input with a screen-wide
 * drop-down, and wires both icons. Typing drives the icon swap through the inner watcher, and the
 * clear icon empties the text and restores the launcher. Tapping the launcher starts the capture
 * screen from the activity held statically by the web view class.
 */
package com.quadebex.glhtmobile.unit;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.custom.WpwWebView;
import com.quadebex.glhtmobile.kit.NoDoubleClickListener;
import com.quadebex.glhtmobile.zxing.CaptureActivity;

/**
 * 清除文本框TextView
 *
 */
public class ClearEditTexts extends FrameLayout implements View.OnClickListener {
	
	private AutoCompleteTextView searchText;
	private Context th_context;
	private ImageView searchImg, clearImg;

	/**
	 * Only the super constructor runs here, so no layout is inflated and the child view fields
	 * stay null; the attrs constructor is the one that builds the view.
	 */
	public ClearEditTexts(Context context) {
		super(context);
	}
	
	public ClearEditTexts(Context context, AttributeSet attrs) {
        super(context, attrs);
        th_context = context;
        View v = LayoutInflater.from(context).inflate(R.layout.clearedittext, this);
        searchText = (AutoCompleteTextView) v.findViewById(R.id.searchText);
        // The drop-down takes the full display width in pixels, for example 1080 on a
        // 1080-pixel-wide screen, rather than the field's own width.
        int w = getContext().getResources().getDisplayMetrics().widthPixels;
        searchText.setDropDownWidth(w);    
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setSingleLine(true);
        searchImg = (ImageView) v.findViewById(R.id.searchImg);
        clearImg = (ImageView) v.findViewById(R.id.clearImg);
        searchText.addTextChangedListener(new EditChangedListener());  
        //搜索按钮
        searchImg.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {	
				// Request code 0 routes the capture result to onActivityResult of
				// WpwWebView.searchActivity, and the shared isUserWebView flag is cleared once the
				// launch is requested.
				Intent intent = new Intent();
    			intent.setClass(th_context, CaptureActivity.class);
    			WpwWebView.searchActivity.startActivityForResult(intent, 0);
    			WpwWebView.isUserWebView = false;
			}
        });     
        //清除按钮
        clearImg.setOnClickListener(this);   
        
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clearImg:
				// Setting empty text also fires the watcher, which applies the same visibilities,
				// so the two calls below repeat its effect.
				searchText.setText("");
				clearImg.setVisibility(View.GONE);
				searchImg.setVisibility(View.VISIBLE);
				break;					
		}		
	}
	
	class EditChangedListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {						
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Whitespace-only input counts as empty: "  " trims to length 0, so the clear icon
			// hides and the launcher stays.
			if(s.toString().trim().length()>0){
				clearImg.setVisibility(View.VISIBLE);
				searchImg.setVisibility(View.GONE);
			}else{
				clearImg.setVisibility(View.GONE);
				searchImg.setVisibility(View.VISIBLE);
			}
		}
		
		@Override  
	    public void afterTextChanged(Editable s) {  	            
	    }		
	}

}
