/*
 * Query parameter for fetching waiting instructions, identified either by a user id or by a
 * ready-made Condition. The Builder fills NecessaryValue alternatives. build() stores the usable
 * one with the lowest order into the condition field, and getCondition reads that field.
 */
package com.telvalia.webmeter.common.basic.manage.param.instructmanage;

import com.telvalia.webmeter.common.basic.manage.param.AbstractParam;
import com.telvalia.webmeter.common.basic.manage.param.AbstractParamBuilder;
import com.telvalia.webmeter.common.utils.Condition;
import com.telvalia.webmeter.common.utils.NecessaryValue;
import com.telvalia.webmeter.tools.StandardCompatTools;

/**
 * 用户可传参数
 *
 */
public class GetWaitInstructParam extends AbstractParam {

    /**
     * 方式1：userId
     */
    private NecessaryValue<String, Condition> userId;

    /**
     * 方式2...：condition
     */
    private NecessaryValue<Condition, Condition> condition;

    private GetWaitInstructParam() {

    }

    /**
     * 只有单个条件
     */
    public Condition getCondition() {
        // Throws NullPointerException if called before either build method has set condition.
        return condition.getOutValue();
    }

    public NecessaryValue<String, Condition> getUserId() {
        return userId;
    }

    public static class Builder extends AbstractParamBuilder {

        /**
         * The builder owns a single instance, so every build call returns that same object and
         * later builder calls change it.
         */
        private final GetWaitInstructParam param;

        public Builder() {
            param = new GetWaitInstructParam();
        }

        /**
         * Skips the necessary-value check and copies the condition straight from the run
         * parameter, with order 3.
         */
        public GetWaitInstructParam build(RunInstructParam runInstructParam) {
            this.condition(runInstructParam.getCondition());
            return param;
        }

        @Override
        public GetWaitInstructParam build() {
            // 获取一个 condition
            param.condition = this.checkAndGetNecessaryParams(this.param);
            return param;
        }

        public Builder userId(String userId) {
            // The third argument supplies the basic Condition for this user id through
            // StandardCompatTools.
            param.userId = new NecessaryValue<>(1, userId, () -> StandardCompatTools.getBasicCondition(userId));
            return this;
        }

        /**
         * @param condition 查询条件
         */
        public Builder condition(Condition condition) {
            param.condition = new NecessaryValue<>(3, condition);
            return this;
        }

    }

}
