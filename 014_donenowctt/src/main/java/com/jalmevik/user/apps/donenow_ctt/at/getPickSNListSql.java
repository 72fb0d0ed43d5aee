/*
 * Chooses serial numbers to pick for a warehouse product, returned as a query with an sn column
 * (type 1) or as a comma-joined string (type 2). It loads the product row, then that product's
 * lots with positive quantity, oldest IN_DATE first. It also loads every contract cost product row
 * for the same warehouse and product, whose SN lists mark serials already picked. Lots are walked
 * in order, each reduced to its unpicked serials.
 */
package com.jalmevik.user.apps.donenow_ctt.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSExpressionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class getPickSNListSql extends AbstExpression {

	public getPickSNListSql(ExpressionContext expressionContext, String expressionValue) {
		super(expressionContext, expressionValue);
	}

	public String execute(String theAtString) throws AWSExpressionException {
		String WAREHOUSE_PRODUCT_ID = getParameter(theAtString, 1).trim();
		// A non-numeric quantity or type makes Integer.parseInt throw NumberFormatException.
		int QUANTITY = Integer.parseInt(getParameter(theAtString, 2).trim());
		int TYPE = Integer.parseInt(getParameter(theAtString, 3).trim()); // 1是返回被拣的sn的SQL语句,2返回被拣的sn的字符串
		
		RowMap map1 = DBSql.getMap("SELECT * FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT WHERE ID=?",new Object[] { WAREHOUSE_PRODUCT_ID });
		List<RowMap> maps = DBSql.getMaps("SELECT b.* FROM bo_eu_dnivt_warehouse_product a JOIN BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT b ON a.BINDID=b.BINDID WHERE b.QUANTITY>0 AND a.ID=? ORDER BY b.IN_DATE",new Object[] { WAREHOUSE_PRODUCT_ID });
		// 已拣货的序列号，用于去重
		List<RowMap> mapsUnion = DBSql.getMaps("SELECT a.* from BO_EU_DNCTT_CONTRACT_COST_PRODUCT a JOIN BO_EU_DNCTT_CONTRACT_COST b ON a.CONTRACT_COST_ID=b.ID WHERE a.WAREHOUSE_ID=? AND b.PRODUCT_ID=?",new Object[] { map1.getString("WAREHOUSE_ID"), map1.getString("PRODUCT_ID") });

		List<String> selectedSns = new ArrayList<String>();

		for (RowMap map : maps) {
			String lotSNs = map.getString("SN");

			List<String> lotsns = new ArrayList<String>();

			String[] SNs = lotSNs.split(",");
			for (String SN : SNs) {
				boolean isPicked = false;

				for (RowMap mapU : mapsUnion) {
					String pickSNs = mapU.getString("SN");

					String[] picksns = pickSNs.split(",");
					for (String pickSN : picksns) {
						if (SN.equals(pickSN)) {
							isPicked = true;
							break;
						}
					}

					if (isPicked) {
						break;
					}
				}

				if (!isPicked) {
					lotsns.add(SN);
				}
			}
			// A lot larger than the remaining quantity ends the walk. With quantity 5 and lots of
			// 3 then 4 free serials, the first lot is taken whole and quantity becomes 2. On the
			// second lot, type 2 returns the 3 serials gathered so far, and type 1 returns SQL
			// listing all 4 serials of that lot.
			if (lotsns.size() > QUANTITY) {
				if (TYPE == 1) {
					String snSql = null;
					int i = 0;
					for (String sn : lotsns) {
						if (i == 0) {
							// Doubling single quotes keeps each serial inside its SQL string
							// literal.
							snSql = "SELECT '" + sn.replace("'", "''") + "' AS sn";
						} else {
							snSql += " UNION SELECT '" + sn.replace("'", "''") + "' AS sn";
						}
						i++;
					}
					return "SELECT tt.* FROM (" + snSql + ") as tt WHERE tt.sn IS NOT NULL";
				} else if (TYPE == 2) {
					return StringUtils.join(selectedSns, ",");
				}
				continue;
			} else {
				QUANTITY = QUANTITY - lotsns.size();
				selectedSns.addAll(lotsns);
			}
		}
		// Reached when no lot exceeded the remaining quantity; type 1 then gets a query that
		// returns no rows.
		if (TYPE == 1) {
			return "SELECT tt.* FROM (SELECT NULL AS sn) as tt WHERE tt.sn IS NOT NULL";
		} else if (TYPE == 2) {
			return StringUtils.join(selectedSns, ",");
		}
		return null;
	}

}
