package com.quadebex.glhtmobile.kit;

import android.os.AsyncTask;

/**
 * 项目统一的异步任务基类
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
}
