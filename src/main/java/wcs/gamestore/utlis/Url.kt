/*
 * Builds the full address of each server API endpoint the app calls, each one as BASEURL followed
 * by a fixed /api/<group>/<action> path. All values are fixed when Url is first accessed. BASEURL
 * is read from the system property first, then each endpoint string is built from it, then the
 * init block assigns the same strings again. Callers can only read these fields, because the
 * private setters leave them writable only inside Url.
 */
package wcs.gamestore.utlis

/**
 * As a Kotlin object, Url is initialized once per process, on first access, through JVM class
 * initialization, so every reader sees the same strings. Changing the system property after that
 * first access has no effect on any field here.
 */
object Url {
    /**
     * Read once, when Url is first accessed: the system property "gamestore.baseurl" when set,
     * otherwise the shop's address.
     */
    val BASEURL = System.getProperty("gamestore.baseurl") ?: "https://www.shop.example"
    	     /**
    	      * Each endpoint is a var with a private setter and is initialized in declaration
    	      * order. BASEURL is declared above these lines, so it is already set when each
    	      * template runs. With BASEURL equal to B, this field holds B/api/type/list.
    	      */
    	     var TYPE_LIST: String= "$BASEURL/api/type/list"
	            private set
	        var TYPE_PROPERTIES: String= "$BASEURL/api/type/properties"
	            private set
	        			/**
	        			 * The base and the path are joined by plain concatenation with no
	        			 * separator handling, so a base address that ends in a slash produces a
	        			 * double slash before api.
	        			 */
	        			var USER_ADD: String = "$BASEURL/api/user/add"
	            private set
		
	        var USER_CASHOUT: String= "$BASEURL/api/user/cashOut"
	            private set
		
	        var USER_CHANGEPHONE: String= "$BASEURL/api/user/changePhone"
	            private set
		
	        var USER_CHECKPHONEEXIST: String= "$BASEURL/api/user/checkPhoneExist"
	            private set
		
	        var USER_GETUSERINFO: String= "$BASEURL/api/user/getUserInfo"
	            private set
		
	        var USER_LOGIN: String= "$BASEURL/api/user/login"
	            private set
		
	        var USER_LOGOUT: String= "$BASEURL/api/user/logout"
	            private set
		
	        var USER_RESETPWD: String= "$BASEURL/api/user/resetPwd"
	            private set
		
	        var USER_UPDATE: String= "$BASEURL/api/user/update"
	            private set
		
	        var USER_UPDATE_ALI_ACCOUNT: String= "$BASEURL/api/user/updateAliAccount"
	            private set
		
	        var USER_UPLOAD_IDCARD: String= "$BASEURL/api/user/uploadIDCard"
	            private set
		
	        var GOODS_DETAIL: String= "$BASEURL/api/goods/detail"
	            private set
		
	        var GOODS_DOWN: String= "$BASEURL/api/goods/down"
	            private set
		
	        var GOODS_FAVORITE: String= "$BASEURL/api/goods/favorite"
	            private set
		
	        var GOODS_FAVORITE_LIST: String= "$BASEURL/api/goods/favoriteList"
	            private set
		
	        var GOODS_MYPAGE: String= "$BASEURL/api/goods/mypage"
	            private set
		
	        var GOODS_PAGE: String= "$BASEURL/api/goods/page"
	            private set
		
	        var GOODS_SAVE: String= "$BASEURL/api/goods/save"
	            private set
		
	        var GOODS_UPDATE: String= "$BASEURL/api/goods/update"
	            private set
		
	        var ORDER_BUYERCHANGEBINDAPPLY: String= "$BASEURL/api/order/buyerChangebindApply"
	            private set
		
	        var ORDER_BUYERREFUNDAPPLY: String= "$BASEURL/api/order/buyerRefundApply"
	            private set
		
	        var ORDER_BUYERREFUNDREFUSED: String= "$BASEURL/api/order/buyerRefundRefused"
	            private set
		
	        var ORDER_CANCEL: String= "$BASEURL/api/order/cancel"
	            private set
		
	        var ORDER_DETAIL: String= "$BASEURL/api/order/detail"
	            private set
		
	        var ORDER_GETALIPAYORDERINFO: String= "$BASEURL/api/order/getAliPayOrderInfo"
	            private set
		
	        var ORDER_PAGE: String= "$BASEURL/api/order/page"
	            private set
		
	        var ORDER_PAYSUCCESS: String= "$BASEURL/api/order/paysuccess"
	            private set
		
	        var ORDER_RECEIVE: String= "$BASEURL/api/order/receive"
	            private set
		
	        var ORDER_REFUND: String= "$BASEURL/api/order/refund"
	            private set
		
	        var ORDER_REFUNDNOTIFY: String= "$BASEURL/api/order/refundNotify"
	            private set
		
	        var ORDER_SAVE: String= "$BASEURL/api/order/save"
	            private set
		
	        var ORDER_SEND: String= "$BASEURL/api/order/send"
	            private set
		    	   /**
		    	    * The message, card and chat groups below follow the same pattern: one
		    	    * /api/<group>/<action> path per field, each with its own private setter.
		    	    */
		    	   var MSG_LATESTMSG: String= "$BASEURL/api/msg/latestMsg"
	            private set
		
	        var MSG_PAGE: String= "$BASEURL/api/msg/page"
	            private set
		
	        var MSG_READED: String= "$BASEURL/api/msg/readed"
	            private set
		    		    var CARD_LIST: String= "$BASEURL/api/card/list"
	            private set
		
	        var CARD_BIND: String= "$BASEURL/api/card/bind"
	            private set
		
	        var CARD_MYBAG: String= "$BASEURL/api/card/mybag"
	            private set
		    		    	   var CHAT_CONTACT: String= "$BASEURL/api/chat/contact"
	            private set
		
	        var CHAT_RECORD: String= "$BASEURL/api/chat/record"
	            private set
        /**
         * Kotlin runs property initializers and init blocks in textual order, so this block runs
         * after every declaration above. It sets each endpoint to the same template it already
         * held, so after initialization every field still equals BASEURL plus its path. Any name
         * assigned here needs a matching declaration above.
         */
        init {
                TYPE_LIST= "$BASEURL/api/type/list"
            TYPE_PROPERTIES= "$BASEURL/api/type/properties"
                USER_ADD= "$BASEURL/api/user/add"
            USER_CASHOUT= "$BASEURL/api/user/cashOut"
            USER_CHANGEPHONE= "$BASEURL/api/user/changePhone"
            USER_CHECKPHONEEXIST= "$BASEURL/api/user/checkPhoneExist"
            USER_GETUSERINFO= "$BASEURL/api/user/getUserInfo"
            USER_LOGIN= "$BASEURL/api/user/login"
            USER_LOGOUT= "$BASEURL/api/user/logout"
            USER_RESETPWD= "$BASEURL/api/user/resetPwd"
            USER_UPDATE= "$BASEURL/api/user/update"
            USER_UPDATE_ALI_ACCOUNT= "$BASEURL/api/user/updateAliAccount"
            USER_UPLOAD_IDCARD= "$BASEURL/api/user/uploadIDCard"
        GOODS_DETAIL= "$BASEURL/api/goods/detail"
            GOODS_DOWN= "$BASEURL/api/goods/down"
            GOODS_FAVORITE= "$BASEURL/api/goods/favorite"
            GOODS_FAVORITE_LIST= "$BASEURL/api/goods/favoriteList"
            GOODS_MYPAGE= "$BASEURL/api/goods/mypage"
            GOODS_PAGE= "$BASEURL/api/goods/page"
            GOODS_SAVE= "$BASEURL/api/goods/save"
            GOODS_UPDATE= "$BASEURL/api/goods/update"
                ORDER_BUYERCHANGEBINDAPPLY= "$BASEURL/api/order/buyerChangebindApply"
            ORDER_BUYERREFUNDAPPLY= "$BASEURL/api/order/buyerRefundApply"
            ORDER_BUYERREFUNDREFUSED= "$BASEURL/api/order/buyerRefundRefused"
            ORDER_CANCEL= "$BASEURL/api/order/cancel"
            ORDER_DETAIL= "$BASEURL/api/order/detail"
            ORDER_GETALIPAYORDERINFO= "$BASEURL/api/order/getAliPayOrderInfo"
            ORDER_PAGE= "$BASEURL/api/order/page"
            ORDER_PAYSUCCESS= "$BASEURL/api/order/paysuccess"
            ORDER_RECEIVE= "$BASEURL/api/order/receive"
            ORDER_REFUND= "$BASEURL/api/order/refund"
            ORDER_REFUNDNOTIFY= "$BASEURL/api/order/refundNotify"
            ORDER_SAVE= "$BASEURL/api/order/save"
            ORDER_SEND= "$BASEURL/api/order/send"
        // These assignments follow the declaration order, but their order does not matter, because
        // each line depends only on BASEURL.
        MSG_LATESTMSG= "$BASEURL/api/msg/latestMsg"
            MSG_PAGE= "$BASEURL/api/msg/page"
            MSG_READED= "$BASEURL/api/msg/readed"
        CARD_LIST= "$BASEURL/api/card/list"
            CARD_BIND= "$BASEURL/api/card/bind"
            CARD_MYBAG= "$BASEURL/api/card/mybag"
        CHAT_CONTACT= "$BASEURL/api/chat/contact"
            CHAT_RECORD= "$BASEURL/api/chat/record"
        }
}
