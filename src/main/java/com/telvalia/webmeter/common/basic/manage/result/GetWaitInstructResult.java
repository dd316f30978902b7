/*
 * Read-only pair of a total count and a list of instruction DTOs returned by a wait-instruction
 * query.
 */
package com.telvalia.webmeter.common.basic.manage.result;

import com.telvalia.webmeter.common.dto.GetInstructDto;

import java.util.List;

public class GetWaitInstructResult {

    private final Integer total;

    private final List<GetInstructDto> instructs;

    /**
     * total is stored as given and is not checked against the size of instructs.
     */
    public GetWaitInstructResult(Integer total, List<GetInstructDto> instructs) {
        this.total = total;
        this.instructs = instructs;
    }

    public Integer getTotal() {
        return total;
    }

    public List<GetInstructDto> getInstructs() {
        return instructs;
    }
}
