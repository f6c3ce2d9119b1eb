// Stand-in for the outside API com.atlassian.confluence.api.service.content.ContentMacroService (Confluence REST API services).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.MacroInstance;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface ContentMacroService
{
    /** A finder for the macros in the content with this id. */
    MacroInstanceFinder findInContent(ContentId contentId, Expansion... expansions);

    interface MacroInstanceFinder
    {
        MacroInstanceFinder withContentVersion(int version);

        MacroInstanceFinder withMacroId(String macroId);

        /** The matching macro, or null. */
        MacroInstance fetchOneOrNull();
    }
}
