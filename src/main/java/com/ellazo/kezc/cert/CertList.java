/*
 * Shows a full-width dialog that lists the certificates KICACert finds for the current provider,
 * with one row per certificate showing a user id taken from the subject DN and an expiry date.
 * onCreate sets up the window and then calls initList, which loads the list once and hands the
 * same ArrayList to the adapter, so adapter positions equal indices into certSets. A tap travels
 * from CertItemClickListener to the adapter's selection listener, a CertSelectHandler. The handler
 * reads the path through the static getters, passes it to the callback and dismisses the dialog.
 */
package com.ellazo.kezc.cert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ellazo.kezc.KICACert;
import com.ellazo.kezc.KICACertCallback;
import com.ellazo.kezc.cert.util.CertSet;
import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.sign.common.util.UIConvertor;
import com.ellazo.kezc.util.KicaLog;

import java.util.ArrayList;
import java.util.HashMap;

public class CertList extends Dialog {
    /**
     * Static, so every instance shares it. The two-argument constructor sets it to "KICA".
     */
    private static String providerName;
    private Activity activity;
    private CertListAdapter adapter;
    private RecyclerView certListView;
    private KICACert kicaCert;
    private ArrayList<CertSet> certSets = new ArrayList<>();
    private KICACertCallback callback;

    /**
     * These static accessors let CertSelectHandler, a separate class, read the private fields of
     * the dialog it was created for.
     */
    public static ArrayList<CertSet> getCertSets(CertList list) {
        return list.certSets;
    }

    public static KICACertCallback getCallback(CertList list) {
        return list.callback;
    }

    public CertList(Activity activity, KICACertCallback callback) {
        super(activity);
        CertList.providerName = "KICA";
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Because providerName is static, creating another CertList before this one is shown replaces
     * the provider that this one's initList will use.
     */
    public CertList(Activity activity, String providerName, KICACertCallback callback) {
        super(activity);

        if (providerName == null) {
            CertList.providerName = "KICA";
        } else {
            CertList.providerName = providerName;
        }
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(UIConvertor.getLayoutResourceID(activity, "cert_list"));

        // Copying the current attributes first keeps every other window setting and changes only
        // the width, which becomes the full screen width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        initList();
    }

    private void initList() {
        certListView = findViewById(UIConvertor.getResourceID(activity, "rv_clist"));
        // The handler holds this dialog, so a selection reads this instance's certSets and
        // callback.
        adapter = new CertListAdapter(activity, new CertSelectHandler(this));
        certListView.setLayoutManager(new LinearLayoutManager(activity));
        certListView.setAdapter(adapter);
        certListView.setHasFixedSize(true);


        // 디렉토리 검색
        kicaCert = new KICACert(activity, providerName);
        // certSets is replaced here, and setCertList receives the same list object, which keeps
        // the adapter rows and CertSelectHandler's lookups in step.
        certSets = kicaCert.getCertInfoList();
        adapter.setCertList(certSets);

        // Logs the user name, masked user id and expiry of each certificate, read again from its
        // path; the list itself is not changed.
        for (int i = 0; i < certSets.size(); i++) {
            HashMap certInfo = KICACert.getCertInfo(certSets.get(i).getCertPath());

            KicaLog.d("인증서 유저이름 : " + (String) certInfo.get("userName"));
            KicaLog.d("인증서 마스킹된 유저ID : " + (String) certInfo.get("maskedUserId"));
            KicaLog.d("인증서 인증서 만료일 : " + (String) certInfo.get("endDate"));
        }
    }

    public static class CertListAdapter extends RecyclerView.Adapter<CertListAdapter.ViewHolder> {
        /**
         * Package-visible so that CertItemClickListener can call it directly.
         */
        OnSelectedListener selectionListener;
        private ArrayList<CertSet> certSets;
        private Activity activity;

        public CertListAdapter(Activity activity, OnSelectedListener selectionListener) {
            this.activity = activity;
            this.selectionListener = selectionListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(UIConvertor.getLayoutResourceID(this.activity, "cert_list_items"), parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The row shows the id that CommonUtil derives from the subject DN and the expiry as
            // CommonUtil formats notAfter.
            holder.dn.setText(CommonUtil.getUserId(certSets.get(position).getSubjectDN()));
            holder.endDttm.setText("만료일 : " + CommonUtil.getLastDate1(certSets.get(position).getNotAfter()));
            // A new listener is attached at each bind and carries the position of that bind.
            holder.list.setOnClickListener(new CertItemClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return certSets.size();
        }

        /**
         * Stores the given list itself, not a copy, and redraws every row. It must run before the
         * list is laid out, because getItemCount reads certSets directly.
         */
        public void setCertList(ArrayList<CertSet> list) {
            certSets = list;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView dn;
            public TextView endDttm;
            public LinearLayout list;

            public ViewHolder(View itemView) {
                super(itemView);
                dn = itemView.findViewById(UIConvertor.getResourceID(itemView.getContext(), "tv_dn"));
                endDttm = itemView.findViewById(UIConvertor.getResourceID(itemView.getContext(), "tv_end_dttm"));
                list = itemView.findViewById(UIConvertor.getResourceID(itemView.getContext(), "ll_list"));
            }
        }

        public interface OnSelectedListener {
            void OnSelected(int pos);
        }
    }


}
