/*
 * Lets the user pick a place and hands it back to the calling screen as an activity result, then
 * finishes. The user can tap a location suggestion, tap a stored history entry, or confirm the
 * typed text; the result carries the address and, when known, the district. History lives in
 * SharedPreferences as two parallel comma-joined strings, "history" and "district", and the i-th
 * pieces of each belong together. save appends to both strings, and setListViewAdapter reads them
 * newest-first into arrayList for the list. Each text change asks the AMap Inputtips service for
 * suggestions, and the confirm button replays an Enter key so it shares dispatchKeyEvent's
 * save-and-return path.
 */
package com.quadebex.glhtmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.quadebex.glhtmobile.adapter.MyAdapter;
import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.SelectMapInfoBean;
import com.quadebex.glhtmobile.unit.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地图位置页面---搜索功能实现
 */

public class MapSearchActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
  
  private TextView delTV;  //垃圾箱
  private AutoCompleteTextView mep_kw;  //输入关键词
  private ImageButton mep_search_btn;  //取消
  private ImageView mep_confirm;  //确定
  private ListView listView1;
  
  /**
   * Filled newest-first by setListViewAdapter and emptied by the trash button; list positions
   * index straight into it.
   */
  private ArrayList<SelectMapInfoBean> arrayList = new ArrayList<SelectMapInfoBean>();  //存放历史记录信息
  private MyAdapter th_myAdapter;  // 历史记录适配器
  /**
   * Split results of the two stored strings; index i of both arrays describes the same entry.
   */
  String[] historyArrays;  //历史记录key
  String[] districtArrays;  //历史记录  area
  
  private SharedPreferences sp;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_search_activity);
    
    // Must be set before initView, because setListViewAdapter reads history from it.
    sp=getSharedPreferences("historical_record", Context.MODE_PRIVATE);  //自定义名称
    
    initView();         //初始化布局
  }
  
  /**
   * delTV has to be looked up before setListViewAdapter runs, since that method changes its
   * visibility.
   */
  private void initView() {
    
    //公共参数
    String headerType = args("headerType", "default");
    
    //头标题
    header = new Header(MapSearchActivity.this, headerType);
    header.setTitle(getResources().getString(R.string.location));
    
    delTV = (TextView) findViewById(R.id.delTV);
    delTV.setOnClickListener(this);
    mep_kw = (AutoCompleteTextView) findViewById(R.id.mep_kw);
    mep_search_btn = (ImageButton) findViewById(R.id.mep_search_btn);
    mep_confirm = (ImageView) findViewById(R.id.mep_confirm);
    
    mep_kw.addTextChangedListener(MapSearchActivity.this);    //输入时监听
    
    mep_search_btn.setOnClickListener(this);
    
    mep_confirm.setOnClickListener(this);
    
    listView1 = (ListView) findViewById(R.id.listView1);
    setListViewAdapter();
    
  }
  
  
  private void setListViewAdapter() {
    
    String save_history = sp.getString("history", "");  //获取保存历史信息字符串
    String save_districtSb = sp.getString("district", "");  //保存历史信息中  相应的街道信息
    if (!save_history.equals("")){
      delTV.setVisibility(View.VISIBLE);
      // 历史数据不为空，将它取出使用","号进行截取
      historyArrays=save_history.split(",");
      // Stored strings always end in a comma, so the plain split above drops the trailing empty
      // piece while this one keeps it: "a,b," and "x,," give ["a","b"] and ["x","",""].
      districtArrays=save_districtSb.split(",", -1);
      
      // 倒序排列
      for (int i = historyArrays.length - 1; i >= 0; i--) {
        // historyArrays.length - 1 - i is the entry's age rank, 0 for the newest; ranks 0 to 5
        // pass. With eight entries i runs 7 down to 0, and only i = 7..2 are shown.
        if(historyArrays.length - 1 - i<=5){
          // 这里最多展示最新的六条数据，超过五条时需要从sharedPerence存储中去掉老的数据
          SelectMapInfoBean selectMapInfoBean = new SelectMapInfoBean();
          selectMapInfoBean.setHistory(historyArrays[i]);
          // split(",", -1) keeps the trailing empty pieces, so an entry without a district gets "".
          if(districtArrays!=null && i<districtArrays.length){  //防止出现数组下标越界异常
            selectMapInfoBean.setDistrict(districtArrays[i]);
          }
          arrayList.add(selectMapInfoBean);
        }
        
      }
      //保存历史信息
      if(historyArrays.length>5){
        String save_history1 = "";
        String save_district1 = "";
        for (int i = arrayList.size()-1; i >=0; i--) {
          save_history1+=arrayList.get(i).getHistory()+",";
          save_district1+=arrayList.get(i).getDistrict()+",";
        }
        // 只存储展示的记录
        sp.edit().putString("history", save_history1)
            .commit();
        sp.edit().putString("district", save_district1)
            .commit();
      }
      th_myAdapter = new MyAdapter(MapSearchActivity.this,arrayList);
      listView1.setAdapter(th_myAdapter);  //填充数据
      
      //历史信息点击事件
      listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if(arrayList.get(position) != null && !arrayList.get(position).equals("") ){
            // The tapped entry is already in the stored history, so save finds the match and
            // returns without writing.
            save(arrayList.get(position).getHistory(), "");
            Intent intent = new Intent();
            intent.putExtra("address", arrayList.get(position).getHistory());
            intent.putExtra("district", arrayList.get(position).getDistrict());  //街道
            setResult(RESULT_OK, intent);
            MapSearchActivity.this.finish();
          }
        }
        
      });
    }else{
      delTV.setVisibility(View.GONE);
    }
    
    
  }
  
  /*
   * 保存搜索信息
   */
  private void save(String textStr,String DistrictStr) {
    // A full-width comma replaces any comma so one entry can never split into two pieces. A
    // duplicate is matched against this replaced text, and then nothing is stored, not even its
    // district.
    String text = textStr.replace(",", "，");  //搜索内容词（逗号是记录的分隔符）
    String save_Str=sp.getString("history", "");  //获取历史信息字符串
    String save_DistrictStr =sp.getString("district", "");  //历史信息—街道
    String[] hisArrays=save_Str.split(",");
    // 循环把之前的数据拼接起来进行保存，已存在不保存
    for (int i = 0; i < hisArrays.length; i++) {
      if (hisArrays[i].equals(text)) {
        return;
      }
    }
    StringBuilder sb = new StringBuilder(save_Str);
    StringBuilder districtSb = new StringBuilder(save_DistrictStr);
    // Both strings get one piece and a trailing comma each time, keeping their indexes aligned.
    sb.append(text+",");
    districtSb.append(DistrictStr +",");
    sp.edit().putString("history", sb.toString()).commit();
    sp.edit().putString("district", districtSb.toString()).commit();
  } 
  
  @Override
  public void onClick(View v) {
    switch(v.getId()){
      case R.id.delTV:  //垃圾箱
        // clear() on the editor removes every key in this preferences file, including "history"
        // and "district", so the next setListViewAdapter finds no history.
        sp.edit().remove("historical_record").clear().commit();  //删除历史信息,清除内存中的数据
        arrayList.clear();
        th_myAdapter.notifyDataSetChanged();
        delTV.setVisibility(View.GONE);
        break;
      case R.id.mep_search_btn:  //取消：不选地址，直接返回
        MapSearchActivity.this.finish();
        break;
      case R.id.mep_confirm:  //确定：和键盘回车一样，保存输入的地址并返回
        // The synthetic Enter event goes through dispatchKeyEvent below, which saves the typed
        // text and finishes.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        break;
    }
  }
  
  /**
   * 键盘输入监听
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
  /**
   * Each change sends a new request for the trimmed text with an empty city argument. Its callback
   * replaces the dropdown adapter and its item listener.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    String newText = s.toString().trim();
    Inputtips inputTips = new Inputtips(MapSearchActivity.this,
        new Inputtips.InputtipsListener() {
          
          @Override
          public void onGetInputtips(List<Tip> tipList, int rCode) {
            // Any other result code leaves the previous suggestions in place.
            if (rCode == 0) {// 正确返回
              List<String> listString = new ArrayList<String>();
              for (int i = 0; i < tipList.size(); i++) {
                listString.add(tipList.get(i).getName());
              }
              ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(
                  getApplicationContext(),
                  R.layout.route_inputs, listString);
              mep_kw.setAdapter(aAdapter);      //设置adapter
              aAdapter.notifyDataSetChanged();  //会更新数据,刷新UI
              
              //点击下拉提示框列表弹出键盘后,点击下拉提示框选项,将值传递到MapSearchActivity类
              mep_kw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                  // Reads the shown text of the tapped row; the list may be filtered by the box,
                  // so the tip is found by the row's item in the unfiltered list, not by position.
                  String address = ((TextView)view.findViewById(R.id.online_user_list_item_textview)).getText().toString().trim();//获取下拉提示框搜索值
                  Tip tip = tipList.get(listString.indexOf(parent.getItemAtPosition(position)));
                  // The saved and returned address is the row's trimmed text, while the district
                  // comes from the matching tip.
                  if(address != null && (!address.equals(""))){
                    save(address, tip.getDistrict());
                    Intent intent = new Intent();
                    intent.putExtra("address", address);
                    intent.putExtra("district", tip.getDistrict());
                    setResult(RESULT_OK, intent);
                    MapSearchActivity.this.finish(); 
                    }
                }
                
              });
            }
          }
        });
    // On AMapException the trace is only printed, and that keystroke gets no suggestions.
    try {
      inputTips.requestInputtips(newText, "");// 第一个参数表示提示关键字
    } catch (AMapException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void afterTextChanged(Editable s) {
  }
  
  //点击键盘的下一步按钮（搜素按钮）---把值返回给上一个页面
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // An Enter event is handled here and not passed on, whether it is a key down or key up, and
    // the first one closes the activity.
    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager.isActive()) {
        inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
      }
     
      /**
       * 实现点击键盘回车键将搜素词保存并返回
       */
      final String addressStr = mep_kw.getText().toString().trim();
      // Empty text finishes without calling setResult. A typed address is returned with no
      // district extra and is saved with an empty district.
      if(addressStr != null && (!addressStr.equals(""))){
        save(addressStr,"");
        Intent intent = new Intent();
        intent.putExtra("address", addressStr);
        setResult(RESULT_OK, intent);
      }
      MapSearchActivity.this.finish();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
  
}
