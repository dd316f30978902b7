/*
 * Spring component that marks sale records as synced for a given id. Each method runs SQL built by
 * CompatTools for that id, covering charge, charge cancellation, money adjustment and gas supply.
 */
package com.telvalia.webmeter.common.dao;

import com.telvalia.sql.SqlServer;
import com.telvalia.webmeter.tools.CompatTools;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * rollbackFor Exception makes each public method roll back on checked exceptions too, not only on
 * unchecked ones.
 */
@Transactional(rollbackFor = Exception.class)
@Component
public class SaleDataDao extends AbstractDao {

    private final SqlServer sqlServer;

    public SaleDataDao(SqlServer sqlServer) {
        this.sqlServer = sqlServer;
    }

    public void updateSellingGasSyncState (String id) {
        sqlServer.run(CompatTools.getUpdateChargeMeterSql(id));
    }

    public void updateCancelSellingGasSyncState (String id) {
        sqlServer.run(CompatTools.getUpdateCancelChargeMeterSql(id));
    }

    public void updateAdjustMoneySyncState (String id) {
        sqlServer.run(CompatTools.getUpdateAdjustMoneyMeterSql(id));
    }

    public void updateSupplyGasSyncState (String id) {
        sqlServer.run(CompatTools.getUpdateSupplyGasMeterSql(id));
    }

}
