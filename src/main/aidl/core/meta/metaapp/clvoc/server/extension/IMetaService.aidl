package core.meta.metaapp.clvoc.server.extension;

import core.meta.metaapp.clvoc.server.item.Config;

/**
 * The core's own service: the configuration of the processes that keep none of their own
 * (MetaCore.getMetaConfig/setMetaConfig). A value crosses as its text; Config parses it into the
 * key's type.
 */
interface IMetaService {
    Config getMetaConfig();
    void setMetaConfig(int key, String value);
}
