/*
 * Lombok data holder for a member detail query: query time, store and template URL, all
 * unvalidated strings.
 */
package com.tormeria.dto.portrait;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberQueryDetailQo {

    private String queryTime;

    private String storeId;

    private String templateUrl;
}
