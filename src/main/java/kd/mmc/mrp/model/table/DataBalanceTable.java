/*
 * Holds balancing result types; RSMapping links one requirement row to the supply rows allocated
 * to it.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.List;

/**
 * 供需平衡
 */
public class DataBalanceTable {

	/**
	 * 一行需求及满足它的供应
	 */
	public static class RSMapping {

		private RequireRowData require;
		/**
		 * Position i in supplyQtys belongs to position i here, so both lists must be kept in the
		 * same order and length.
		 */
		private List<RowData> supplys;
		/** 各供应满足该需求的数量，与supplys一一对应；为空时取供应的数量 */
		private List<BigDecimal> supplyQtys;

		public RequireRowData getRequire() {
			return require;
		}

		public void setRequire(RequireRowData require) {
			this.require = require;
		}

		public List<RowData> getSupplys() {
			return supplys;
		}

		public void setSupplys(List<RowData> supplys) {
			this.supplys = supplys;
		}

		public List<BigDecimal> getSupplyQtys() {
			return supplyQtys;
		}

		public void setSupplyQtys(List<BigDecimal> supplyQtys) {
			this.supplyQtys = supplyQtys;
		}
	}
}
