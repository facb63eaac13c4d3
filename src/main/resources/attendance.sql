-- The attendance add-on's tables (dates 'yyyy-MM-dd', times 'HH:mm', as the form fields store them).

-- 考勤项目
create table uf_jcl_kq_kqxm (
    id int auto_increment primary key,
    mc varchar(100),
    hsdw varchar(10),
    hsl decimal(10, 2),
    jcbyxsyqjb int,
    yxsydjb int,
    qzsyyxjb int,
    kqzqnxzsycs int,
    ygbcycb int,
    xzsydcs int,
    hbjrdkqxm int
);

-- 假期余额
create table uf_jcl_kq_jqye (
    id int auto_increment primary key,
    ygid int,
    jqid int,
    sxrq varchar(10),
    yqsxrq varchar(10),
    ktsc decimal(10, 2),
    yxsc decimal(10, 2),
    wxsc decimal(10, 2),
    ztsc decimal(10, 2)
);

-- 请假记录
create table uf_jcl_kq_qjjl (
    id int auto_increment primary key,
    qjry int,
    jqlx int,
    ksrq varchar(10),
    jsrq varchar(10)
);

create table uf_jcl_kq_qjjl_dt1 (
    id int auto_increment primary key,
    mainid int,
    cxqj int,
    ksrq varchar(10),
    kssj varchar(5),
    jsrq varchar(10),
    jssj varchar(5),
    qjsc decimal(10, 2),
    qtj int,
    btj int,
    cxsm varchar(500)
);

-- 出差记录
create table uf_jcl_kq_ccjl (
    id int auto_increment primary key,
    ccr int,
    cclx int,
    ksrq varchar(10),
    jsrq varchar(10)
);

create table uf_jcl_kq_ccjl_dt1 (
    id int auto_increment primary key,
    mainid int,
    cxcc int,
    ksrq varchar(10),
    kssj varchar(5),
    jsrq varchar(10),
    jssj varchar(5),
    ccsc decimal(10, 2),
    qtcc int,
    btcc int,
    cxsm varchar(500)
);

-- 考勤周期名称
create table uf_jcl_kq_kqzqmc (
    id int auto_increment primary key,
    mc varchar(100)
);

-- 考勤周期: mc is the id of a uf_jcl_kq_kqzqmc row, gzrq/gzsj its close
create table uf_jcl_kq_kqzq (
    id int auto_increment primary key,
    mc int,
    nd int,
    yf int,
    zt int,
    ksrq varchar(10),
    jsrq varchar(10),
    gzrq varchar(10),
    gzsj varchar(5)
);

-- 特殊部门关账: tsbm holds department ids separated by ","
create table uf_jcl_kq_kqzq_dt1 (
    id int auto_increment primary key,
    mainid int,
    zt int,
    tsbm varchar(1000),
    gzrq varchar(10),
    gzsj varchar(5)
);

-- 补打卡记录
create table uf_jcl_kq_bdkjl (
    id int auto_increment primary key,
    bdkry int,
    bdklx int,
    dkrq varchar(10)
);

-- 适用范围: the data ids of a form mode assigned to a person (dxlx 0), department (1) or subcompany (2)
create table uf_jcl_syfw (
    id int auto_increment primary key,
    modeid int,
    dataid int,
    dxlx int,
    dx int
);

-- 请假流程明细表2: hours of each leave day taken from each balance row
create table formtable_qjlc_dt2 (
    id int auto_increment primary key,
    mainid int,
    glmxid int,
    jqye int,
    glrq varchar(10),
    sysc decimal(10, 2)
);

-- the form mode of the attendance cycle names
insert into workflow_bill (id, tablename) values (1, 'uf_jcl_kq_kqzqmc');
insert into modeinfo (id, formid) values (1, 1);
