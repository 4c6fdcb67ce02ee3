/*
 * Feeds a ViewPager with one card page per SliderModel, filling the background, title and text
 * from the model at that position. After adding each page, it hands the text view and its current
 * text to InAppManager.setprice with a fixed product id.
 */
package com.melvalia.voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melvalia.voice.R;
import com.melvalia.voice.billing.InAppManager;

import java.util.List;

public class IntroSliderAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<SliderModel> models;
    private InAppManager inAppManager;

    public IntroSliderAdapter(List<SliderModel> models, Context context, InAppManager inAppManager) {
        this.models = models;
        this.context = context;
        this.inAppManager = inAppManager;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so a page matches only its own
        // view.
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_card_slider_item, container, false);

        FrameLayout parent;
        TextView title;
        TextView text;

        parent = view.findViewById(R.id.slider_parent);
        title = view.findViewById(R.id.slider_title);
        text = view.findViewById(R.id.slider_text);

        parent.setBackground(context.getResources().getDrawable(models.get(position).getImage()));
        title.setText(models.get(position).getTitle());
        text.setText(models.get(position).getData());

        container.addView(view, 0);
        // Runs after the text is set, so the text passed along is the model's data.
        inAppManager.setprice("funnyvoice.monthly.com", text, text.getText().toString());
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged, so
        // each page is rebuilt and setprice runs again.
        return PagerAdapter.POSITION_NONE;
    }


}
