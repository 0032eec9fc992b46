package wcs.gamestore.utlis.ali.yun;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

import wcs.gamestore.GameStoreApplication;

/**
 * 阿里云OSS初始化
 */
public class OssHelp {

    /**
     * The system property gamestore.oss.endpoint replaces the Hangzhou endpoint when set. An IP
     * endpoint (e.g. http://127.0.0.1:41234) makes the SDK address objects path-style,
     * http://127.0.0.1:41234/bucket/key, while the Aliyun one puts the bucket in the host name,
     * https://bucket.oss-cn-hangzhou.aliyuncs.com/key (any other host name is taken as a CNAME:
     * no bucket in the URL).
     */
    private static final String ENDPOINT = "https://oss-cn-hangzhou.aliyuncs.com";

    /**
     * The app source holds no OSS keys: these are placeholders, to be replaced with a real
     * AccessKey pair. The stand-in server does not check the signature made from them.
     */
    private static final String ACCESS_KEY_ID = "YOUR_OSS_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_OSS_ACCESS_KEY_SECRET";

    public static OssService initOSS(String bucket) {
        String endpoint = System.getProperty("gamestore.oss.endpoint", ENDPOINT);
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET);
        OSSClient oss = new OSSClient(GameStoreApplication.Companion.getContext(), endpoint, credentialProvider);
        return new OssService(oss, bucket);
    }
}
