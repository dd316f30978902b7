/*
 * Mirrors the run interface for save steps returning SaveTemplatePour. Gas recharge and price
 * setting throw WebmeterException with NO_IMPL_METHOD_BY_INSTRUCT unless overridden.
 */
package com.telvalia.webmeter.common.modules;

import com.telvalia.webmeter.common.template.pour.SaveTemplatePour;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.exception.WebmeterException;

public interface AbstractSaveInstruct {

    // saveOpenAccount,saveChangeMeter 默认所有类型instruct 都需要重写
    // 故不设定默认实现类
    SaveTemplatePour saveOpenAccount();
    SaveTemplatePour saveChangeMeter();


    default SaveTemplatePour saveGasRecharge(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

    default SaveTemplatePour saveSetPrice(){
        throw new WebmeterException(BusinessExceptionCodeEnum.NO_IMPL_METHOD_BY_INSTRUCT);
    }

}
