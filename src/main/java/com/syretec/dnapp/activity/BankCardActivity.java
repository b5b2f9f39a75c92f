/*
 * Lets the user pick a bank from a fixed list of fifteen and returns the chosen name to the
 * calling activity. initData fills two parallel lists, names and icon drawables, in matching
 * order. It then attaches a private adapter that binds each row from both lists by position.
 * Tapping a row puts the name in the extra "bank", sets RESULT_OK and finishes, so the caller
 * receives the name in its activity result.
 */
package com.syretec.dnapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.syretec.dnapp.R;
import com.syretec.dnapp.base.BaseActivity;
import com.syretec.dnapp.utils.AppUtils;

import java.util.ArrayList;

/**
 * 选择银行页面，选中后将银行名称作为结果返回
 */
public class BankCardActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private BankAdapter adapter;

    /**
     * Index i of bankNames pairs with index i of bankIcons, so both lists must keep the same
     * length and order; the row count comes from bankNames alone.
     */
    ArrayList<String> bankNames = new ArrayList<>();
    ArrayList<Integer> bankIcons = new ArrayList<>();

    @Override
    protected void initConfig() {

    }

    @Override
    protected View inflateContentView() {
        return AppUtils.inflateView(R.layout.activity_bank_card);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initData(Bundle savedInstanceState) {

//        设置状态栏颜色
        AppUtils.setStatusBarColor(this, Color.parseColor("#FFC72F"));

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // Fifteen names here and fifteen icons below; adding a bank needs one entry in each list
        // at the same position.
        bankNames.add("中国工商银行");
        bankNames.add("中国建设银行");
        bankNames.add("中国农业银行");
        bankNames.add("中国银行");
        bankNames.add("中国邮政储蓄银行");
        bankNames.add("招商银行");
        bankNames.add("交通银行");
        bankNames.add("浦发银行");
        bankNames.add("中信银行");
        bankNames.add("中国民生银行");
        bankNames.add("兴业银行");
        bankNames.add("平安银行");
        bankNames.add("光大银行");
        bankNames.add("华夏银行");
        bankNames.add("北京银行");

        bankIcons.add(R.drawable.bank_1);
        bankIcons.add(R.drawable.bank_2);
        bankIcons.add(R.drawable.bank_3);
        bankIcons.add(R.drawable.bank_4);
        bankIcons.add(R.drawable.bank_5);
        bankIcons.add(R.drawable.bank_6);
        bankIcons.add(R.drawable.bank_7);
        bankIcons.add(R.drawable.bank_8);
        bankIcons.add(R.drawable.bank_9);
        bankIcons.add(R.drawable.bank_10);
        bankIcons.add(R.drawable.bank_11);
        bankIcons.add(R.drawable.bank_12);
        bankIcons.add(R.drawable.bank_13);
        bankIcons.add(R.drawable.bank_14);
        bankIcons.add(R.drawable.bank_15);


        // The adapter is attached only after both lists are filled, so the first layout sees every
        // row.
        adapter = new BankAdapter();
        recyclerView.setAdapter(adapter);
    }


    private class BankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bank_card, parent, false);
            return new BankViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof BankViewHolder) {
                BankViewHolder bankHolder = (BankViewHolder) holder;
                bankHolder.nameView.setText(bankNames.get(position));
                // The icon is a drawable resource id loaded through Glide; dontAnimate keeps
                // recycled rows from fading in each time they rebind.
                Glide.with(AppUtils.getContext()).load(bankIcons.get(position)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(bankHolder.iconView);

                // Each bind sets a new listener that captures the current position, so a recycled
                // row always returns the bank it now shows.
                bankHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setResult must run before finish for the caller to receive the chosen
                        // name.
                        Intent intent = new Intent();
                        intent.putExtra("bank", bankNames.get(position));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return bankNames.size();
        }

        /**
         * Finds the row's text, icon and clickable container once per view, so binding doesn't
         * repeat the view lookups.
         */
        class BankViewHolder extends RecyclerView.ViewHolder
        {
            TextView nameView;
            ImageView iconView;
            View container;
            public BankViewHolder(View view)
            {
                super(view);
                nameView = (TextView) view.findViewById(R.id.tv);
                iconView = (ImageView) view.findViewById(R.id.iv);
                container = view.findViewById(R.id.ll);
            }
        }
    }
}
