/*
 * Room result holder that embeds one trend row and loads the TypeEntity rows whose type_id equals
 * its trend_type_id.
 */
package nmas.route.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class TrendDataWithTypes {

    @Embedded
    public TrendDataEntity trendDataEntity;

    @Relation(
            parentColumn = "trend_type_id",
            entityColumn = "type_id"
    )
    public List<TypeEntity> types;

}
