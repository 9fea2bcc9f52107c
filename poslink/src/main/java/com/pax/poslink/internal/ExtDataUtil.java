package com.pax.poslink.internal;

import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.util.StringUtils;

import java.lang.reflect.Field;

public final class ExtDataUtil {

    public static String toExtData(Object paramModel) {
        StringBuilder extData = new StringBuilder();
        // Only fields declared on the runtime class itself are read; inherited fields are ignored,
        // unlike in setAnnotatedField.
        Field[] fields = paramModel.getClass().getDeclaredFields();
        for (Field field : fields) {
            //遍历成员变量得到的字段
            boolean accessFlag = field.isAccessible();
            //暂时取消安全控制
            field.setAccessible(true);
            try {
                // Every declared field is cast to String, so a field of another type throws
                // ClassCastException, which is not caught here.
                String fieldVal = (String) field.get(paramModel);
                // If the field is not empty then put it into return value.
                if (!StringUtils.isEmpty(fieldVal)) {
                    // A non-empty field without an ExtDataName annotation makes this throw
                    // NullPointerException.
                    String extDataName = field.getAnnotation(ExtDataName.class).value();
                    extData.append(extDataName).append("=").append(fieldVal).append("");
                }
                //重新启动安全控制
                field.setAccessible(accessFlag);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return extData.toString();
    }

    public static String trimTrailingSeparators(String data) {
        int c = 0;
        while (c < data.length() && data.charAt(data.length() - 1 - c) == '\u001f') {
            ++c;
        }
        return data.substring(0, data.length() - c);
    }
}
