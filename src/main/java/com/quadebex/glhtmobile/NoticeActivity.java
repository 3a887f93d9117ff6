/*
 * Routes an opened notice to the right screen. A non-empty "strUrl" extra opens MainActivity as a
 * non-tab page that loads that URL with a label header and a visible footer. Otherwise it goes to
 * the search tab through UiJump. Either way it finishes itself at once, so it does not stay on the
 * back stack.
 */
package com.quadebex.glhtmobile;

import android.content.Intent;
import android.os.Bundle;

import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.start.UiJump;

/**
 * 通知类
 *
 */
public class NoticeActivity extends BaseActivity {
  
  private String m_urlStr="";
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notice);
    
    //读取参数并跳转
    getputExtra();
  }
  
  /*
   * 获取传递的参数
   */
  private void getputExtra() {
    m_urlStr =getIntent().getStringExtra("strUrl");
    // A missing extra (null) and an empty string both take the search branch.
    if(m_urlStr != null && (!m_urlStr.equals(""))){
      
      Intent intent = new Intent();  //主页
      intent.setClass(this, MainActivity.class);
      intent.putExtra("isMainTab", false);  //是否为主页
      intent.putExtra("headerType", "lable");  //header类型显示
      intent.putExtra("footerType", "visiable");  //footer类型显示
      intent.putExtra("url", m_urlStr);  //传递url链接
      startActivity(intent);
      NoticeActivity.this.finish();
    }else{    
      //跳转到搜素页面
      UiJump.TabMainGo(this,  "search",  "visiable");
      NoticeActivity.this.finish();
    }
      
  }
}
