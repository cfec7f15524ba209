/*
 * Shows a horizontal-style list of menu names, each row bound from a MenuData item using its
 * depth-4 name, and reports a tapped item to an optional OnTextClick listener. When a non-empty
 * search string is set with setCurrentText, its first occurrence inside a name is drawn in the
 * highlight color and the yg780 font. The list, listener and search string are plain fields read
 * at bind and click time, so setters take effect on the next bind or tap.
 */
package com.zentetro.sdk.presentation.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetro.sdk.R;
import com.zentetro.sdk.project.data.response.MenuData;
import com.zentetro.sdk.utils.CustomTypefaceSpan;
import com.zentetro.sdk.utils.ZentetroUtil;

import java.util.ArrayList;

public class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class DataHolder extends RecyclerView.ViewHolder {
        TextView text;

        public DataHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }
    }

    private ArrayList<MenuData> data;
    private OnTextClick listener;
    /**
     * Outer padding in pixels, converted once from 20dp and 4dp so binding does no conversion per
     * row.
     */
    private final int dp20;
    private final int dp4;
    private final Context context;
    /**
     * Starts as empty, which turns highlighting off; TextUtils.isEmpty treats null the same way.
     */
    private String current;

    public interface OnTextClick {
        void onClick(MenuData menuData);
    }

    public TextAdapter(Context context){
        this.context = context;
        this.current = "";
        this.dp20 = ZentetroUtil.convertDPtoPX(context, 20);
        this.dp4 = ZentetroUtil.convertDPtoPX(context, 4);
    }

    public void setCurrentText(String currentText) {
        this.current = currentText;
    }

    public void setTextClickListener(OnTextClick listener){
        this.listener = listener;
    }

    /**
     * Keeps the caller's list reference as is; no refresh of the RecyclerView is triggered here.
     */
    public void setData(ArrayList<MenuData> data){
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_text_item, parent, false);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MenuData menuData = data.get(position);
        if(holder instanceof DataHolder){
            DataHolder dataHolder = (DataHolder) holder;
            // Gives the first row 20dp on the left and the last row 20dp on the right, and 4dp
            // everywhere else. A one-item list only matches the first branch, so it gets 20dp left
            // and 4dp right.
            if(position == 0) {
                dataHolder.itemView.setPadding(dp20, 0, dp4, 0);
            }
            else if(position == data.size() - 1) {
                dataHolder.itemView.setPadding(dp4, 0, dp20, 0);
            }
            else dataHolder.itemView.setPadding(dp4, 0, dp4, 0);

            // Only the first match is styled, since indexOf finds the earliest one. For the name
            // "Account transfer" and current "trans", the match starts at 8 and the spans cover 8
            // to 13.
            if(!TextUtils.isEmpty(current) && menuData.getDepth4Name().contains(current)){
                SpannableString span = new SpannableString(menuData.getDepth4Name());
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_adapter_highlight)) , menuData.getDepth4Name().indexOf(current), (menuData.getDepth4Name().indexOf(current) + current.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Typeface tf = ResourcesCompat.getFont(context, R.font.yg780);
                span.setSpan(new CustomTypefaceSpan("", tf), menuData.getDepth4Name().indexOf(current), (menuData.getDepth4Name().indexOf(current) + current.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                dataHolder.text.setText(span);
            }
            else dataHolder.text.setText(menuData.getDepth4Name());
            // The listener field is read when the row is tapped, not when it is bound, so a
            // listener set later still receives clicks.
            dataHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) listener.onClick(menuData);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }
}
