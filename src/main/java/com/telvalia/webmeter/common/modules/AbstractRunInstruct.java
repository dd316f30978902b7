/*
 * Lists the run operations an instruct type can offer, each yielding a RunTemplatePour that
 * describes the work to run. Only runOpenAccount and runChangeMeter have no body. Every other
 * operation by default throws WebmeterException with NO_IMPL_METHOD_BY_INSTRUCT, so an implementor
 * overrides just the operations it supports.
 */
package com.telvalia.webmeter.common.modules;

import com.telvalia.webmeter.common.template.pour.RunTemplatePour;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.exception.WebmeterException;

public interface AbstractRunInstruct {

    // runOpenAccount,runChangeMeter 默认所有类型instruct 都需要重写
    // 故不设定默认实现类
    RunTemplatePour runOpenAccount();

    RunTemplatePour runChangeMeter();

    /**
     * Default for all optional operations below: override to support it.
     */
    default RunTemplatePour runGasRecharge(){
        // Throwing instead of returning null makes an unsupported operation fail at the call
        // itself, not later when a missing pour is used; calling code must expect this
        // WebmeterException for any operation not overridden.
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runSetPrice(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runValveControl(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runChargeMeter(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runSetParams(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runReadParams(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runInitialization(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runBindCard(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runSetTime(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runCloseConnection(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default RunTemplatePour runDetailPrice(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }
}
