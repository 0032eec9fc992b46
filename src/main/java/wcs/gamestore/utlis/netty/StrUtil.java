/*
 * Independent static string helpers; the only shared state is the compiled uppercase pattern used
 * by parseProp.
 */
package wcs.gamestore.utlis.netty;

import com.google.protobuf.TextFormat;
import com.xu.tt.dto.GTP;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 关于字符串的工具类
 */
public class StrUtil {

    /**
     * 生成六位数字密码
     * @return
     */
    public static String generatePassword(){
        // Each of the six positions draws a digit from 0 to 9 from SecureRandom, and the result is
        // a string, so leading zeros are kept, as in 004519.
        Random rad = new SecureRandom();
        StringBuffer result = new StringBuffer("");
        for (int j=1;j<=6;j++) {
            result.append(rad.nextInt(10));
        }
        return result.toString();
    }

    private static Pattern p = java.util.regex.Pattern.compile("[A-Z]");

    /**
     * 实体属性转数据库的字段格式
     * @param prop
     * @return
     */
    public static String parseProp(String prop){
        StringBuffer result = new StringBuffer("");
        if(StringUtils.isNotEmpty(prop)){
            for(int i=0;i<prop.length();i++){
                // Each character is matched on its own against [A-Z], so userNameStr becomes
                // user_name_str and a leading capital gives a leading underscore. A null or empty
                // prop returns an empty string.
                Matcher matcher = p.matcher("" + prop.charAt(i));
                if(matcher.matches()){
                    result.append("_" + ("" + prop.charAt(i)).toLowerCase());
                }else{
                    result.append(prop.charAt(i));
                }
            }
        }
        return result.toString();
    }

    /**
     * 去掉uuid中的-
     * @return
     */
    public static String uuid() {
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-","");
    }

    public static String uuid(int length) {
        if(length > 0){
            String uuid = UUID.randomUUID().toString();
            // The dash-free text has 32 hex characters, so a length above 32 makes substring
            // throw, while zero or a negative length returns the full 32.
            return uuid.replace("-","").substring(0, length);
        }else{
            return uuid();
        }
    }

    /**
     * 对象转字符串，超过200个字符时截断
     *
     * @param gt
     * @return
     */
    public static String toGTPString(GTP.GT gt){
        // Newlines in the text form become spaces so the result stays on one line. Text longer
        // than 200 characters is cut to 200 and gets "......" appended.
        String msg = TextFormat.printToUnicodeString(gt).replaceAll("\n", " ");
        if(StringUtils.isNotEmpty(msg) && msg.length() > 200){
            msg = msg.substring(0, 200).concat("......");
        }
        return msg;
    }

    public static String orderStrs(String... strs){
        if(strs != null && strs.length > 0) {
            // TreeMap keys are sorted and duplicates dropped, so c, b, a, 1003, 1002, 1001 joins
            // to 1001_1002_1003_a_b_c. Sorting is by character, so 10 comes before 9, and a null
            // element throws.
            Map<String, Object> map = new TreeMap<>();
            for (int i = 0; i < strs.length; i++) {
                map.put(strs[i], "");
            }
            Object[] objects = map.keySet().toArray();
            String[] strings = Arrays.copyOf(objects, objects.length, String[].class);
            return StringUtils.join(strings, "_");
        }
        return "";
    }

    public static void main(String[] args) {
        System.out.println(parseProp("userNameStr"));
        System.out.println(generatePassword());
        System.out.println(uuid());
        System.out.println(orderStrs("c", "b", "a", "1003", "1002", "1001"));
    }
}
