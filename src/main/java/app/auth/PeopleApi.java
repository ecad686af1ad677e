package app.auth;

import com.microsoft.office365.microsoftgraphvos.model.CreateContactBase;
import com.microsoft.office365.microsoftgraphvos.model.UpdateContactBase;

import j.f0;

import m.b_2;
import m.q.a_2;
import m.q.f_2;
import m.q.i_2;
import m.q.n;
import m.q.o;
import m.q.s;
import m.q.t;

/**
 * Every path starts with a {version} segment that comes from the parameter annotated with that
 * name.
 */
public interface PeopleApi {

    @f_2("/{version}/me/people")
    b_2<f0> searchPeople(@i_2("X-PeopleQuery-QuerySources") String brand, @s("version") String key, @t("$search") String searchKey);

    @o("/{version}/me/contacts")
    b_2<f0> createContact(@i_2("X-AnchorMailbox") String email, @s("version") String key, @a_2 CreateContactBase body);

    @n("/{version}/me/contacts/{contactid}")
    b_2<f0> updateContact(@i_2("X-AnchorMailbox") String email, @s("version") String key, @s("contactid") String contactId, @a_2 UpdateContactBase body);

    /**
     * Paging and order values are passed as strings. The filter argument supplies $orderby, the
     * sort order, not a filter.
     */
    @f_2("/{version}/me/contacts")
    b_2<f0> listContacts(@s("version") String key, @t("$skip") String skip, @t("$orderby") String filter, @t("$top") String top);
}
