SELECT ${items} FROM ${tableName} WHERE ${condition}
