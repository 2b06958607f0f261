/*
 * Takes a random UUID's low 64 bits as decimal text; for a negative value, split yields "" and the
 * digits, so element 1 is kept.
 */
package com.welsatix.of.pay.utils;

import java.util.UUID;

public class StringUtils {

    /**
     * 返回UUID低64位的十进制数字，去掉负号
     */
    public static String getUUID(){
        UUID uuid = UUID.randomUUID();
        String[]tmp= String.valueOf(uuid.getLeastSignificantBits()).split("-");
        if(tmp.length > 1){
            return tmp[1];
        }else{
            return tmp[0];
        }
    }
}
