package com.telvalia.webmeter.common.stereotype;

import java.util.Optional;

import javax.validation.constraints.NotNull;

/**
 * 用于存储必要的值
 */
public class NecessaryValue<T> {
    /**
     * 储存的值
     */
    private final T value;
    /**
     * map 映射参数插入顺序
     */
    private final Integer order;
    /**
     * map 内部处理
     */
    private Inner inner;

    /**
     * 传入需要校验的值
     *
     * @param order 本次构造值的插入顺序
     * @param value 需要校验的值
     * @param inner map处理
     */
    public NecessaryValue(@NotNull Integer order, @NotNull T value, Inner inner) {
        // The inner mapper is optional; when set, it replaces toString as this value's string form
        // in get().
        this.value = value;
        this.order = order;
        this.inner = inner;
    }

    /**
     * 传入需要校验的值
     *
     * @param order 本次构造值的插入顺序
     * @param value 需要校验的值
     */
    public NecessaryValue(@NotNull Integer order, @NotNull T value) {
        // No inner mapper is set here, so get() falls back to toString().
        this.value = value;
        this.order = order;
    }

    /**
     * 显示对象字符串
     *
     * @return 值字符串
     */
    public String get() {
        // The inner mapper wins whenever one is present. Otherwise the value's own string is used,
        // which is null when the value is null.
        return Optional.ofNullable(inner)
                .map(Inner::map)
                .orElseGet(this::toString);
    }


    /**
     * 获取值
     *
     * @return 值
     */
    public T getValue() {
        return value;
    }

    /**
     * 获取插入拼接顺序
     *
     * @return 插入拼接顺序
     */
    public Integer getOrder() {
        return order;
    }

    @Override
    public String toString() {
        // This yields null rather than the text "null" when no value is stored.
        return Optional.ofNullable(value)
                .map(String::valueOf)
                .orElse(null);
    }


    /**
     * 内部处理，存在时代替 toString 作为值的字符串映射
     */
    @FunctionalInterface
    public interface Inner {
        String map();
    }
}
