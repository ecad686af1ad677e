package com.sydera.myids.ui.util;

import android.text.TextUtils;

import app.contact.GenericContact;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.LikeEscaper;

import java.util.List;

public class ContactQueryUtil {
  /**
   * Null or empty input becomes a fixed non-empty marker string, so callers always get something
   * to bind.
   */
  public static String valueOrPlaceholder(String value) {
    return TextUtils.isEmpty(value) ? "null!and-void-value" : value;
  }

  /**
   * Builds an IN clause on the given column with one placeholder per contact whose
   * display name contains the name; the contact ids are added to bindArgs.
   *
   * @param emailDomainMatchingClause is optional, appended only when not empty.
   * @return string has in clause with `?`, or an empty string if no contact matches
   */
  public static String buildNameInClause(String name, List<String> bindArgs, String columnName, String emailDomainMatchingClause) {
    StringBuilder sb = new StringBuilder();
    GenericContact contact = GenericContact.ofAccount(MyIDsApplication.getActiveIdentityId());
    try {
      //query contacts whose display name contains the name
      String selection = "display_name like ?";
      // Semicolons are stripped and the name is wrapped for a substring match, e.g. "Ann" binds as
      // "%Ann%".
      String[] selectionArgs = new String[]{"%" + LikeEscaper.stripSemicolons(name) + "%"};
      if (contact.queryPaged(selection, selectionArgs, null, 0, true, false)) {
        sb.append(columnName);
        sb.append(" in (");
        //append a placeholder and bind the id of each matching contact
        boolean next = false;
        // queryPaged returning true leaves the cursor on the first row, hence do-while; three
        // matches give "col in (?,?,?)" plus three ids in bindArgs.
        do {
          sb.append("?");
          bindArgs.add("" + contact.getContactId());
          next = contact.moveToNext();
          if (next)
            sb.append(",");
        } while (next);
        sb.append(")");
        // Appended right after ")" with no separator, so the clause must carry its own leading
        // space and operator.
        if (!TextUtils.isEmpty(emailDomainMatchingClause))
          sb.append(emailDomainMatchingClause);

      }
    } catch (Exception e) {
      //ignore and return what was built so far
    } finally {
      if (contact != null)
        contact.close();
    }
    return sb.toString();
  }
}
