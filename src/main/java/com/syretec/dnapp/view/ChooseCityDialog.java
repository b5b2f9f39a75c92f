package com.syretec.dnapp.view;

import android.view.View;

import com.google.gson.Gson;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.ChooseInfoActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a province, city and district from res/raw/region.json on three linked wheels and hands
 * them to ChooseInfoActivity.setLocation, with the three names joined by spaces as the location.
 */
public class ChooseCityDialog extends ButtomDialogView {

    private static class Province {
        String name;
        List<City> cities;
    }

    private static class City {
        String name;
        List<String> districts;
    }

    private final Province[] provinces;
    private final WheelViewMe provinceWheel, cityWheel, districtWheel;

    public ChooseCityDialog(final ChooseInfoActivity activity) {
        super(activity, View.inflate(activity, R.layout.dialog_choose_city, null), true, true);
        provinces = new Gson().fromJson(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.region), StandardCharsets.UTF_8), Province[].class);
        provinceWheel = (WheelViewMe) findViewById(R.id.wv_province);
        cityWheel = (WheelViewMe) findViewById(R.id.wv_city);
        districtWheel = (WheelViewMe) findViewById(R.id.wv_district);

        List<String> provinceNames = new ArrayList<>();
        for (Province province : provinces) {
            provinceNames.add(province.name);
        }
        provinceWheel.setItems(provinceNames);
        showCities();
        provinceWheel.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                showCities();
            }
        });
        cityWheel.setOnWheelViewListener(new WheelViewMe.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                showDistricts();
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                City city = selectedCity();
                String province = provinces[provinceWheel.getSeletedIndex()].name;
                String district = city.districts.get(districtWheel.getSeletedIndex());
                activity.setLocation(province + " " + city.name + " " + district, province, city.name, district);
            }
        });
    }

    private City selectedCity() {
        return provinces[provinceWheel.getSeletedIndex()].cities.get(cityWheel.getSeletedIndex());
    }

    private void showCities() {
        List<String> cityNames = new ArrayList<>();
        for (City city : provinces[provinceWheel.getSeletedIndex()].cities) {
            cityNames.add(city.name);
        }
        cityWheel.setItems(cityNames);
        showDistricts();
    }

    private void showDistricts() {
        districtWheel.setItems(selectedCity().districts);
    }
}
