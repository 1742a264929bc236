package it.talnolia.mobile.n21.realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class Migration implements RealmMigration
{

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion)
    {
        // Migrate to version 1: add sharable, percent and lastlistened to Track
        if (oldVersion == 0)
        {
            realm.getSchema().get("Track")
                    .addField("sharable", Integer.class)
                    .addField("percent", Integer.class)
                    .addField("lastlistened", String.class);
            oldVersion++;
        }

        // Migrate to version 2: add img and validuntildate to Track
        if (oldVersion == 1)
        {
            // A version-1 database gets only this step. oldVersion is not raised afterwards, so
            // any later step would have to account for that.
            realm.getSchema().get("Track")
                    .addField("img", String.class)
                    .addField("validuntildate", String.class);
        }
    }
}
