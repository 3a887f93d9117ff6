package com.quadebex.glhtmobile;

/**
 * 商品变更回调。Declared on its own: as a member of GoodsActivity it made GoodsActivity and
 * WpwWebView name each other in their implements clauses, which Java rejects as cyclic.
 */
public interface OnGoodsChangedListener {
	/**
	 * The format of param is set by whoever calls this; this interface does not read it.
	 */
	void onGoodsChanged(String param);
}
