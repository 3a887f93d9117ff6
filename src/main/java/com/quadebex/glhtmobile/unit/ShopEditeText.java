/*
 * A search box built as a frame holding a layout with a single-line autocomplete text field and
 * two icons. The text watcher shows the clear icon while the trimmed text is non-empty. A click on
 * that icon empties the field. The search icon is hidden on every path in this code.
 */
package com.quadebex.glhtmobile.unit;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class ShopEditeText extends FrameLayout implements View.OnClickListener {
    private Context th_context;
    private AutoCompleteTextView searchText;
    private ImageView searchImg;
    private ImageView clearImg;

    /**
     * Inflates nothing, so the fields stay null. Only the attribute constructor, which layout
     * inflation uses, yields a working view.
     */
    public ShopEditeText(Context context) {
        super(context);
    }

    @SuppressLint({"NewApi", "StringFormatInvalid"})
    public ShopEditeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.th_context = context;
        // Passing this as root attaches the layout's children to this frame, so the lookups below
        // search it.
        View view = LayoutInflater.from(context).inflate(R.layout.clearedittext,this);
        searchText = (AutoCompleteTextView)view.findViewById(R.id.searchText);
        // The keyboard's action key reads as search, and single-line mode keeps Enter from
        // inserting newlines.
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setSingleLine(true);
        searchImg = (ImageView)view.findViewById(R.id.searchImg);
        searchImg.setBackgroundResource(0);
        searchImg.setVisibility(GONE);
        clearImg= (ImageView)view.findViewById(R.id.clearImg);
        searchText.addTextChangedListener(new EditChangedListener());
        clearImg.setOnClickListener(this);
    }

    class EditChangedListener implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming makes whitespace-only text such as "  " count as empty, which hides the
            // clear icon.
            if (s.toString().trim().length() > 0) {
                clearImg.setVisibility(VISIBLE);
                searchImg.setVisibility(GONE);
            } else {
                clearImg.setVisibility(GONE);
                searchImg.setVisibility(GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.clearImg:
                // Setting empty text fires onTextChanged, which already hides both icons before
                // the next lines run.
                searchText.setText("");
                clearImg.setVisibility(GONE);
                searchImg.setVisibility(GONE);
                break;
        }
    }
}
