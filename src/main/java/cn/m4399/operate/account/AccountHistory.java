/*
 * Keeps a comma-separated list of recently used accounts in the history_accounts properties file,
 * newest first. saveAccount rebuilds the list with the given account at the front, dropping blank
 * entries and earlier copies of it; loadAccounts returns the stored string as is.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PropertiesFile;

class AccountHistory {

	private static final String historyPrefName = "history_accounts";
	private static final String accountsKey = "accounts";
	private static final int maxAccounts = 5;

	static void saveAccount(String account) {
		PropertiesFile historyFile = PropertiesFile.open(historyPrefName);

		String history = historyFile.getString(accountsKey, "");
		if (history == null) {
			historyFile.put(accountsKey, account);
			return;
		}

		String[] split = history.split(",");
		int fetchCount = 0;

		// move the account to the front, keep at most maxAccounts entries
		StringBuilder group = new StringBuilder(account);
		for (String s : split) {
			// Example: with "b,a,c,d,e,f" stored, saving "a" gives "a,b,c,d,e".
			if (s.isEmpty() || account.equals(s) || fetchCount >= maxAccounts - 1) continue;

			group.append(",").append(s);
			++fetchCount;
		}

		historyFile.put(accountsKey, group.toString())
				.saveToFile();
	}

	static String loadAccounts() {
		PropertiesFile historyFile = PropertiesFile.open(historyPrefName);

		return historyFile.getString(accountsKey, "");
	}
}
