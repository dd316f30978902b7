/*
 * Base for builders whose parameter object must carry at least one of several alternative inputs.
 * Subclasses store each alternative in a NecessaryValue field of the parameter object. From build
 * they call checkAndGetNecessaryParams, which uses reflection to pick one of those fields.
 */
package com.telvalia.webmeter.common.basic.manage.param;

import com.telvalia.webmeter.common.utils.NecessaryValue;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import lombok.SneakyThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class AbstractParamBuilder {

    protected abstract AbstractParam build();

    /**
     *
     * @param param 参数
     * @return NecessaryValue
     */
    @SneakyThrows
    protected <K, T> NecessaryValue<K, T> checkAndGetNecessaryParams(AbstractParam param) {
        // getDeclaredFields returns only fields declared on the concrete class, not inherited
        // ones, and the JDK guarantees no order, so a tie on order goes to whichever field is
        // visited first.
        Field[] fields = param.getClass().getDeclaredFields();
        List<String> name = new ArrayList<>();
        // 必要条件参数，可选多个，顺序+优先级+有值优先级+是否传入
        NecessaryValue<K, T> item = null;
        for (Field field : fields) {
            // Only fields whose declared type is exactly NecessaryValue count, and the name is
            // recorded even when the value is null, so the error lists every alternative.
            if (field.getType() == NecessaryValue.class) {
                field.setAccessible(true);
                //noinspection unchecked
                NecessaryValue<K, T> value = (NecessaryValue<K, T>) field.get(param);
                // 必要条件只取有值的、顺序小的
                if (Optional.ofNullable(value).isPresent() &&
                        Optional.ofNullable(value.getInValue()).isPresent() &&
                        (!Optional.ofNullable(item).isPresent() || value.getOrder() < item.getOrder())) {
                    // Example: values with orders 1 and 3, both with non-null in-values, yield the
                    // order-1 value whichever is visited first.
                    item = value;
                }
                name.add(field.getName());
            }
        }
        // When no field holds a usable value, a WebmeterException with BUSINESS_PARAMS_NOT_FIND is
        // thrown, naming the class and the collected field names.
        return Optional.ofNullable(item)
                .orElseThrow(() -> new WebmeterException(BusinessExceptionCodeEnum.BUSINESS_PARAMS_NOT_FIND,
                        "构造[" + param.getClass().getSimpleName() + "]时必须传入以下参数之一：" + name));
    }

}
