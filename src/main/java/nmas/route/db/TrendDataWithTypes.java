package nmas.route.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/**
 * Embeds a trend row together with the TypeEntity rows Room loads through the Relation.
 */
public class TrendDataWithTypes {

    @Embedded
    public TrendDataEntity trendDataEntity;

    @Relation(
            parentColumn = "trendDataId",
            entityColumn = "types"
    )
    public List<TypeEntity> types;

}
