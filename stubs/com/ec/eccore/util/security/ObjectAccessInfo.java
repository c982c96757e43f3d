// Stand-in for the platform's access rights of the signed-in user: the level of a functional
// object (a screen URL) is the highest level the user's roles have on it in the access tables
// (t_basis_object of type URL, t_basis_access, t_basis_userrole); 0 when they give none.
package com.ec.eccore.util.security;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

public class ObjectAccessInfo {

    private static final String LEVEL = "SELECT nvl(max(ac.level_id), 0) FROM t_basis_object o, t_basis_access ac, t_basis_userrole ur "
            + "WHERE o.object_type = 'URL' AND o.object_id = ac.object_id AND o.app_id = ac.app_id AND ac.role_id = ur.role_id "
            + "AND ur.user_id = ? AND o.object_name = ?";

    public int getAccessLevel(String url) {
        try (Connection c = ConnectionFactory.getConnection(); PreparedStatement ps = c.prepareStatement(LEVEL)) {
            ps.setString(1, ECSessionContext.getUserId());
            ps.setString(2, url);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException | NamingException e) {
            throw new IllegalStateException("Could not read the access level of " + url, e);
        }
    }
}
