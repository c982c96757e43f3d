-- The package procedure of the example row configuration ROW_PKG: one tag value row per call.
CREATE ALIAS IF NOT EXISTS tag_value_row AS $$
void tagValueRow(java.sql.Connection c, String code, String daytime, String vol, String user) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO dv_tag_value (object_code, daytime, vol, created_by) VALUES (?, PARSEDATETIME(?, 'yyyy-MM-dd''T''HH:mm:ss'), ?, ?)")) {
        ps.setString(1, code);
        ps.setString(2, daytime);
        ps.setBigDecimal(3, new java.math.BigDecimal(vol));
        ps.setString(4, user);
        ps.executeUpdate();
    }
}
$$;
-- The EC function that hands configuration ROW_FN its query (ECSQLFN).
CREATE ALIAS IF NOT EXISTS row_sql AS $$
String rowSql() {
    return "select object_code, to_char(daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS'), vol from src_vol where object_code = 'X9'";
}
$$;
