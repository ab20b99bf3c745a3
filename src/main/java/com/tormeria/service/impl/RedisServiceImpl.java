/*
 * Keeps Redis caches and work queues in step with prescription status changes and new patient
 * entries. updateMainStatus pushes records onto queue lists and, when company and store ids are
 * given, patches the cached paged lists through setPresListCache and operateRedisValue, then
 * adjusts cached counts through setPresCountCacheByRedisKey. Cached lists are JSON strings that
 * are read, edited in memory and written back. Cache keys are found by pattern: keys tagged #2 are
 * narrowed by store id, #1 by company id, and #0 by neither. Every write shares the
 * RedisConstant.REDIS_CACHE_TIME lifetime.
 */
package com.tormeria.service.impl;

import com.alibaba.fastjson.JSON;
import com.tormeria.common.constant.RedisConstant;
import com.tormeria.dto.GetDrugMainListByManageDTO;
import com.tormeria.dto.GetMainListByManageResponseDto;
import com.tormeria.service.PatientInfoService;
import com.tormeria.service.RedisService;
import com.tormeria.utils.RedisUtil;
import com.tormeria.vo.DelMainListByStatusVO;
import com.tormeria.vo.PatientInformationEntryToIntegrate;
import com.tormeria.vo.UpdateIntegrateMainStatusVO;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class RedisServiceImpl implements RedisService {
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    PatientInfoService patientInfoService;

    /**
     * Statuses whose entry or exit changes the cached counts; a move within this set, or entirely
     * outside it, leaves counts unchanged.
     */
    private static final Integer[] TODO_COUNT_STATUS = new Integer[]{10, 20, 40};

    /**
     * Runs every branch whose condition holds, so one call can both queue the record and move it
     * between cached status lists. Each write passes the same RedisConstant.REDIS_CACHE_TIME lifetime.
     */
    @Override
    public void updateMainStatus(UpdateIntegrateMainStatusVO vo) {
        //判断是否修改成状态10，将其新增到Redis
        if (Objects.nonNull(vo.getNewValue()) && Objects.equals(vo.getNewValue().getMainStatus(), 10)) {
            // Queue entries join the JSON record, company id and store id with "###", the same
            // format informationEntry uses.
            redisUtil.lSet("INTEGRATE_MAIN_STATUS_NEW_LIST", JSON.toJSONString(vo.getNewValue()) + "###" + vo.getPharmaceuticalCompanyId()+ "###" + vo.getStoreId(), RedisConstant.REDIS_CACHE_TIME);
        }
        //判断是否删除状态
        if (Objects.nonNull(vo.getRemarkTypeOld()) && Objects.isNull(vo.getRemarkTypeNew())) {
            // Clearing the remark type, old present and new absent, queues the prescription id for
            // deletion.
            redisUtil.lSet("INTEGRATE_MAIN_STATUS_DEL_LIST", vo.getDrugPrescriptionId(), RedisConstant.REDIS_CACHE_TIME);
        }
        //判断是否更新状态
        if (StringUtils.isNotEmpty(vo.getDrugPrescriptionId()) && Objects.nonNull(vo.getRemarkTypeOld()) && Objects.nonNull(vo.getRemarkTypeNew())) {
            // Records the prescription's current remark type under its own key, overwriting any
            // earlier value.
            redisUtil.set("INTEGRATE_MAIN_STATUS_PRESID:" + vo.getDrugPrescriptionId(), vo.getRemarkTypeNew().toString(), RedisConstant.REDIS_CACHE_TIME);
            // Appends the id to the list for the status it is leaving.
            redisUtil.lSet("INTEGRATE_MAIN_STATUS_STATUS:" + vo.getRemarkTypeOld().toString(), vo.getDrugPrescriptionId(), RedisConstant.REDIS_CACHE_TIME);
            // Per-store lists are keyed by status plus "###" plus store id, so the same status in
            // two stores uses two separate lists.
            redisUtil.lSet("INTEGRATE_MAIN_STATUS_STATUS_AFTER:" + vo.getRemarkTypeNew().toString() + "###" + vo.getStoreId(), vo.getDrugPrescriptionId(), RedisConstant.REDIS_CACHE_TIME);
            // Count 1 removes a single occurrence of the id from the old status list of this
            // store.
            redisUtil.lRemove("INTEGRATE_MAIN_STATUS_STATUS_AFTER:" + vo.getRemarkTypeOld().toString() + "###" + vo.getStoreId(), 1L, vo.getDrugPrescriptionId());
        }

        //判断是否更新状态 缓存处理
        if (StringUtils.isNotEmpty(vo.getPharmaceuticalCompanyId()) && StringUtils.isNotEmpty(vo.getStoreId())) {
            // 更新状态变化前和状态变化后的list缓存
            setPresListCache(vo.getDrugPrescriptionId(), vo.getStoreId(), vo.getPharmaceuticalCompanyId(), vo.getRemarkTypeOld(), vo.getRemarkTypeNew(), vo.getNewValue());
            // 变更count
            Set<String>  keys1 =  redisUtil.keys("patient_getDrugMainStatusCount_cache:#2*@" + vo.getStoreId() + "*");
            // The three count passes each read their keys separately, so a key that matches
            // several patterns is adjusted once per pattern.
            setPresCountCacheByRedisKey(keys1, vo.getRemarkTypeOld(), vo.getRemarkTypeNew());
            Set<String>  keys2 =  redisUtil.keys("patient_getDrugMainStatusCount_cache:#1*@" + vo.getPharmaceuticalCompanyId() + "*");
            setPresCountCacheByRedisKey(keys2, vo.getRemarkTypeOld(), vo.getRemarkTypeNew());
            Set<String>  keys3 =  redisUtil.keys("patient_getDrugMainStatusCount_cache:#0*");
            setPresCountCacheByRedisKey(keys3, vo.getRemarkTypeOld(), vo.getRemarkTypeNew());

        }
    }

    /**
     * Keys ending in "###null" hold all-status lists and keys ending in "###" plus a status hold
     * single-status lists; both kinds are removed for the given status.
     */
    @Override
    public void delDrugMainListCache(DelMainListByStatusVO vo) {
        // 删除全部状态和指定状态的list缓存
        String pharmaceuticalCompanyId = vo.getPharmaceuticalCompanyId();
        String mainStatus = vo.getMainStatus();
        // Unlike the #1 patterns, this one is not narrowed by store or company, so it matches
        // every #2 all-status list.
        Set<String>  listKey1 =  redisUtil.keys("patient_getDrugMainList_cache:#2*###null");
        Set<String>  listKey2 =  redisUtil.keys("patient_getDrugMainList_cache:#1*@" + pharmaceuticalCompanyId + "*###null");
        Set<String>  listKey3 =  redisUtil.keys("patient_getDrugMainList_cache:#0@###null");
        Set<String>  listKey4 =  redisUtil.keys("patient_getDrugMainList_cache:#2*###" + mainStatus);
        Set<String>  listKey5 =  redisUtil.keys("patient_getDrugMainList_cache:#1*@" + pharmaceuticalCompanyId + "*###" + mainStatus);
        Set<String>  listKey6 =  redisUtil.keys("patient_getDrugMainList_cache:#0@###" + mainStatus);
        redisUtil.del(listKey1.toArray(new String[listKey1.size()]));
        redisUtil.del(listKey2.toArray(new String[listKey2.size()]));
        redisUtil.del(listKey3.toArray(new String[listKey3.size()]));
        redisUtil.del(listKey4.toArray(new String[listKey4.size()]));
        redisUtil.del(listKey5.toArray(new String[listKey5.size()]));
        redisUtil.del(listKey6.toArray(new String[listKey6.size()]));
    }

    /**
     * 根据入参设置缓存
     * 1.变更状态的处理：将before则分页list属性total-1，删除当前处方id的记录；将after则分页list属性total+1，增加当前处方的记录
     * 2.新增状态且为Todo的记录：将分页list属性total+1，增加当前处方的记录
     */
    private void setPresListCache(String mainId, String storeId, String pharmaceuticalCompanyId, Integer before, Integer after, GetMainListByManageResponseDto newValue) {
        log.info("mainid={},storeId={},pharmaceuticalCompanyId={},before={},after={},newValue={}", mainId, storeId, pharmaceuticalCompanyId, before, after, JSON.toJSONString(newValue));
        GetMainListByManageResponseDto dto = new GetMainListByManageResponseDto();
        dto.setDrugPrescriptionId(mainId);
        // The three all-status lists are adjusted for both before and after; with both set, a
        // total of 8 goes to 7 and back to 8, while the old row is removed and newValue appended.
        Set<String>  listKey1 =  redisUtil.keys("patient_getDrugMainList_cache:#2*@" + storeId + "*###null");
        Set<String>  listKey2 =  redisUtil.keys("patient_getDrugMainList_cache:#1*@" + pharmaceuticalCompanyId + "*###null");
        Set<String>  listKey3 =  redisUtil.keys("patient_getDrugMainList_cache:#0@###null");
        if (Objects.nonNull(before)) {
            Set<String>  listKey1Before =  redisUtil.keys("patient_getDrugMainList_cache:#2*@" + storeId + "*###" + before);
            operateRedisValue(listKey1Before, -1, dto);
            Set<String>  listKey2Before =  redisUtil.keys("patient_getDrugMainList_cache:#1*@" + pharmaceuticalCompanyId + "*###" + before);
            operateRedisValue(listKey2Before, -1, dto);
            Set<String>  listKey3Before =  redisUtil.keys("patient_getDrugMainList_cache:#0@###" + before);
            operateRedisValue(listKey3Before, -1, dto);
            operateRedisValue(listKey1, -1, dto);
            operateRedisValue(listKey2, -1, dto);
            operateRedisValue(listKey3, -1, dto);
        }
        if (Objects.nonNull(after)) {
            Set<String>  listKey1After =  redisUtil.keys("patient_getDrugMainList_cache:#2*@" + storeId + "*###" + after);
            operateRedisValue(listKey1After, 1, newValue);
            Set<String>  listKey2After =  redisUtil.keys("patient_getDrugMainList_cache:#1*@" + pharmaceuticalCompanyId + "*###" + after);
            operateRedisValue(listKey2After, 1, newValue);
            Set<String>  listKey3After =  redisUtil.keys("patient_getDrugMainList_cache:#0@###" + after);
            operateRedisValue(listKey3After, 1, newValue);
            operateRedisValue(listKey1, 1, newValue);
            operateRedisValue(listKey2, 1, newValue);
            operateRedisValue(listKey3, 1, newValue);
        }

    }

    /**
     * 通过类型操作value
     */
    private void operateRedisValue(Set<String> keys, Integer type, GetMainListByManageResponseDto dto) {

        // Keys that have expired between the keys lookup and this read return null and are
        // skipped.
        for (String key : keys) {
            Object obj = redisUtil.get(key);
            if (Objects.nonNull(obj)) {
                GetDrugMainListByManageDTO data = JSON.parseObject(obj.toString(), GetDrugMainListByManageDTO.class);
                List<GetMainListByManageResponseDto> list = null;
                switch (type) {
                    case -1:
                        //减1 且 删除
                        data.setTotal(data.getTotal() - 1);
                        // Scanning runs from the end and stops at the first match, so only one row
                        // with that id is removed; if none matches, the total still drops by one.
                        for (int i = data.getList().size() - 1; i >= 0; i--) {
                            if (data.getList().get(i).getDrugPrescriptionId().equals(dto.getDrugPrescriptionId())) {
                                data.getList().remove(i);
                                break;
                            }
                        }
                        list = data.getList();
                        break;
                    case 1:
                        //新增1 且 新增
                        data.setTotal(data.getTotal() + 1);
                        list = data.getList();
                        // A change sent without its new value only counts; it adds no empty row.
                        if (Objects.nonNull(dto)) {
                            list.add(dto);
                        }
                        break;
                    default:
                        break;
                }
                data.setList(list);
                // The whole page is rewritten with a fresh lifetime, so the edit also extends how
                // long the entry lives.
                redisUtil.set(key, JSON.toJSONString(data), RedisConstant.REDIS_CACHE_TIME);
            }
        }
    }

    /**
     * 根据key处理状态改变后的count数量
     * before与after同时在'10','20','40'中或者都不在其中则不处理
     */
    private void setPresCountCacheByRedisKey(Set<String> keys, Integer before, Integer after) {
        if(CollectionUtils.isEmpty(keys)) {
            return;
        }
        List<Integer> statusList = Arrays.asList(TODO_COUNT_STATUS);
        for(String key : keys){
            // Count values are stored as decimal strings and parsed here.
            Integer value = Integer.valueOf(redisUtil.get(key).toString());
            // Example: before 10, after 30 leaves the set, so a count of 5 becomes 4, while a
            // count of 0 deletes the key instead of going negative.
            if(statusList.contains(before) && !statusList.contains(after)) {
                if(Objects.equals(0, value)) {
                    redisUtil.del(key);
                }else {
                    redisUtil.set(key,String.valueOf(value - 1), RedisConstant.REDIS_CACHE_TIME);
                }
            }else if(!statusList.contains(before) && statusList.contains(after)) {
                // Example: before 30, after 20 enters the set, so 5 becomes 6; before 20, after 40
                // stays inside and reaches the continue branch.
                redisUtil.set(key,String.valueOf(value + 1), RedisConstant.REDIS_CACHE_TIME);
            }else {
                continue;
            }
        }

    }

    @Override
    public void informationEntry(PatientInformationEntryToIntegrate vo) {

        String redisKey;
        //根据患者类型选择缓存key
        switch (vo.getPatientType()) {
            // Patient type 1 goes to its own queue; every other type goes to the general one.
            case 1:
                redisKey = "INTEGRATE_PATIENT_SPILT_NEW_LIST";
                break;
            default:
                redisKey = "INTEGRATE_PATIENT_NEW_LIST";
                break;
        }
        redisUtil.lSet(redisKey, JSON.toJSONString(vo.getNewValue()) + "###" + vo.getPharmaceuticalCompanyId()+ "###" + vo.getStoreId(), RedisConstant.REDIS_CACHE_TIME);
    }
}
