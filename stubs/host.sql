-- Stand-in for the host platform's tables that the add-on reads, with only the columns it uses.
create table hrmresource (
    id int primary key,
    departmentid int,
    subcompanyid1 int
);

create table hrmdepartment (
    id int primary key,
    supdepid int
);

create table workflow_bill (
    id int primary key,
    tablename varchar(100)
);

create table modeinfo (
    id int primary key,
    formid int
);
